/*
 * Flies each renderer that the "engine=" launch argument selects. fly() starts the App, stops its
 * loop, and steps from the main menu into the flight scene; each test then runs frames by hand.
 * The software test counts colours in the FrameOutput pixels, the M3G and OpenGL ES tests read the
 * call counters of Graphics3D and GL10Impl, and the last two tests also follow a won mission back
 * through the menus and the recovery from a lost context.
 */
package com.dorrenix.supergstuntjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.khronos.egl.EGLImpl;
import javax.microedition.khronos.opengles.GL10Impl;
import javax.microedition.lcdui.Canvas;
import javax.microedition.m3g.Graphics3D;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;

import unnamed.FrameOutput;

/**
 * The flight drawn by each engine type the launch arguments choose: the software renderer into the
 * screen's pixels, M3G and OpenGL ES through their stand-ins.
 */
public class RenderEngineTest {

    @Test
    public void softwareEngineDrawsThePlaneInTheChaseViewAndSkyAndGroundFromTheCockpit() {
        // With no argument, the flight draws into FrameOutput's pixel array, which this test reads
        // from offset to offset plus count.
        App app = fly("");
        FrameOutput frame = app.flight.mainScene.getFrameOutput();
        Phone.frames(3, 0.04f);
        // The crimson livery in front of the chase camera
        int red = 0;
        for (int i = 0; i < frame.count; i++) {
            int pixel = frame.pixels[frame.offset + i];
            // A pixel counts as red when its red channel is more than twice its green, e.g.
            // 0xC03020: 192 > 2*48.
            if ((pixel >> 16 & 0xFF) > 2 * (pixel >> 8 & 0xFF)) {
                red++;
            }
        }
        // More than 2% of the frame must be red.
        assertTrue("red " + red, red > frame.count / 50);

        // FIRE switches to the cockpit view.
        Phone.press(Canvas.FIRE);
        Phone.frames(3, 0.04f);
        int sky = 0, ground = 0;
        for (int i = 0; i < frame.count; i++) {
            // Alpha is masked off so the pixel can be compared with the RGB backgroundColor.
            int pixel = frame.pixels[frame.offset + i] & 0xFFFFFF;
            if (pixel == app.flight.mainScene.backgroundColor) {
                sky++;
            } else if ((pixel >> 8 & 0xFF) > (pixel & 0xFF)) {
                ground++;
            }
        }
        assertTrue("sky " + sky, sky > frame.count / 10);
        assertTrue("ground " + ground, ground > frame.count / 10);
    }

    @Test
    public void m3gEngineRendersTheFlightAndShowsAWonMissionsSummaryInTheMenu() {
        App app = fly("engine=1");
        assertEquals(1, app.graphicsEngineType);
        // The counters are reset so that only these three frames count; over 15 calls means more
        // than five per frame.
        Graphics3D.resetCounters();
        app.flight.spawnFloatingLabel(true, 500, null);
        Phone.frames(3, 0.04f);
        assertTrue(Graphics3D.renderCalls > 3 * 5);

        // The plane's controller is kept as the tag of the "prop" object.
        PlaneController plane = (PlaneController) app.flight.mainScene.findObject("plane").getObject("prop").tag;
        // Setting the next target past the last gate acts as though every gate had been flown;
        // five frames of 0.5 s then let the mission finish.
        plane.nextTargetIndex = app.flight.gateCount;
        app.flight.updateGateMaterials();
        Phone.frames(5, 0.5f);
        Phone.press(Canvas.FIRE);
        assertTrue(app.menu.getScenePath().endsWith("MissionSummary.properties"));
        assertEquals(String.valueOf(app.missionScore), app.menu.findWidget("txtScoreValue").text().toString());
        assertTrue(app.menu.findWidget("btnCloseSummary").visible);
        Phone.press(Canvas.FIRE);
        assertTrue(app.menu.getScenePath().endsWith("PlayerMenu.properties"));
        String board = app.menu.findWidget("sptScoreBox").text().toString();
        // The score is framed by tabs, so it must show up as a column of a row, not as part of
        // another number.
        assertTrue(board, board.indexOf("\t" + app.missionScore + "\t") > 0);
    }

    @Test
    public void openGlEngineRendersTheFlightAndRestartsAfterALostContext() {
        final App app = fly("engine=2");
        GL10Impl.resetCounters();
        app.flight.spawnFloatingLabel(true, 500, null);
        Phone.frames(3, 0.04f);
        assertTrue(GL10Impl.drawCalls > 3 * 5);

        EGLImpl.simulateContextLoss();
        // One frame notices the lost context; the restart to the cover happens off the test's
        // thread, hence the wait.
        Phone.frames(1, 0.04f);
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                return Phone.scene() == app.menu && app.menu.getScenePath().endsWith("cover.properties");
            }
        }, 5000);
        // The restart keeps engine 2 and runs the desktop loop again, even though fly() stopped
        // it.
        assertEquals(2, app.graphicsEngineType);
        assertTrue(Application.desktop.running);
    }

    private static App fly(String arguments) {
        App app = Phone.start(arguments);
        Phone.stopLoop();
        Phone.toMainMenu();
        Phone.pressOn("btnCont", 1);
        Phone.pressOn("btnStartGame", 1);
        assertTrue(Phone.scene() == app.flight);
        return app;
    }
}
