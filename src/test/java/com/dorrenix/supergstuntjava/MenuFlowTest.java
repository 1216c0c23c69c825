/*
 * Each test runs the App MIDlet headless through Phone and checks which scene file the menu shows
 * and what its widgets hold. Most tests call start(), which stops the desktop loop, so every key
 * press and frame runs on the test's own thread and a check can follow it at once. One test leaves
 * the loop running, sends input through MicroEmulator's DisplayAccess and polls with
 * waitForScreen. The restart test calls start() twice; the second call reuses the same emulator,
 * so the in-memory RMS still holds what the first run saved.
 */
package com.dorrenix.supergstuntjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;
import org.microemu.DisplayAccess;
import org.microemu.MIDletBridge;

import com.dorrenix.minifc.miniawt.Application;

import unnamed.GuiLayout;
import unnamed.ScoreBoard;
import unnamed.Sound;

/**
 * The menus of the real App on the headless phone: keys lead from screen to screen, and what the
 * player sets is kept over a restart.
 */
public class MenuFlowTest {
    /**
     * Set by each test through start() or Phone.start; every helper below reads its menu.
     */
    private App app;

    @Test
    public void startLeadsFromTheCoverThroughIntroAndPromptToTheMainMenu() {
        start();
        assertScreen("cover.properties");
        // The version text is compared exactly, so changing the cover's wording breaks this line.
        assertEquals("Version 1.2 (Trial Version)", app.menu.findWidget("txtVerion").text().toString());
        Phone.press(Canvas.FIRE);
        assertScreen("intro.properties");
        assertEquals("/gui/movie0.gif", app.menu.findWidget("sptMovie").image.name);
        // The intro scene leaves the title music in sound state 2.
        assertEquals(2, app.menu.loadSound("titleMusic").state);
        // Its last frame brings the next movie
        Phone.frames(2, 0.1f);
        assertEquals("/gui/movie1.gif", app.menu.findWidget("sptMovie").image.name);
        // UP, not FIRE, is what leaves the intro here.
        Phone.press(Canvas.UP);
        assertScreen("back.properties");
        GuiLayout prompt = (GuiLayout) app.menu.findComponent("scenePrompt");
        // The prompt's x is noted first, so three frames of 0.1 s must visibly slide it left.
        int x = prompt.x;
        Phone.frames(3, 0.1f);
        assertTrue(prompt.x < x);
        Phone.press(Canvas.FIRE);
        assertScreen("MainMenu.properties");
    }

    @Test
    public void keysAndTapsOnTheEmulatorsEventThreadLeadOnWhileTheLoopRuns() {
        // No stopLoop here: the desktop loop has to run so that it handles the events
        // MicroEmulator queues.
        app = Phone.start("");
        // As MicroEmulator delivers them: queued for its event thread, while the desktop's loop paints
        DisplayAccess display = MIDletBridge.getMIDletAccess().getDisplayAccess();
        // A tap at the centre of the 240x320 screen leaves the cover.
        display.pointerPressed(120, 160);
        display.pointerReleased(120, 160);
        waitForScreen("intro.properties");
        // DisplayAccess takes raw key codes, so the FIRE game action is first mapped to the
        // device's code.
        int fire = Application.desktop.getKeyCode(Canvas.FIRE);
        // Two FIRE presses: one passes the intro, one passes the prompt.
        for (int i = 0; i < 2; i++) {
            display.keyPressed(fire);
            display.keyReleased(fire);
        }
        waitForScreen("MainMenu.properties");
        // Stops the loop this test left running.
        Phone.stopLoop();
    }

    @Test
    public void mainMenuClampsItsChoicesHidesContinueForTrialOnesAndLeadsToTheScoreboard() {
        start();
        Phone.toMainMenu();
        // Three presses back from the first scene leave sceneSelected at 0, and three forward from
        // 0 stop at 2, so both ends are clamped.
        Phone.pressOn("btnLastScene", 3);
        assertEquals(0, app.sceneSelected);
        Phone.pressOn("btnNextScene", 3);
        assertEquals(2, app.sceneSelected);
        assertEquals("Harbor", app.menu.findWidget("txtSceneName").text().toString());
        // Scene 2 is marked unavailable and hides Continue; stepping back two scenes to 0 shows
        // Continue again.
        assertTrue(app.menu.findWidget("txtSceneUnavailable").visible);
        assertFalse(app.menu.findWidget("btnCont").visible);
        Phone.pressOn("btnLastScene", 2);
        assertTrue(app.menu.findWidget("btnCont").visible);
        Phone.pressOn("btnNextAircraft", 3);
        assertEquals(2, app.aircraftSelected);
        assertTrue(app.menu.findWidget("txtAircraftUnavailable").visible);
        assertFalse(app.menu.findWidget("btnCont").visible);
        Phone.pressOn("btnLastAircraft", 2);
        assertTrue(app.menu.findWidget("btnCont").visible);

        // The record is added before the player menu opens, so the scoreboard includes it.
        ScoreBoard.addRecord("Island", "Ace", 1234, "2026-01-02");
        Phone.pressOn("btnCont", 1);
        assertScreen("PlayerMenu.properties");
        assertEquals("Island", app.menu.findWidget("titScoreboard").text().toString());
        String board = app.menu.findWidget("sptScoreBox").text().toString();
        assertTrue(board, board.startsWith("Pilot\tScore\tDate\n"));
        // split drops the trailing empty string, so 4 means the header plus three more lines.
        assertEquals(4, board.split("\n").length);
        assertTrue(board, board.indexOf("\t1234\t2026-01-02") > 0);

        Phone.pressOn("btnBack", 1);
        Phone.pressOn("btnExit", 1);
        // After Exit the current MIDlet is no longer the App.
        assertFalse(org.microemu.MIDletBridge.getCurrentMIDlet() instanceof App);
    }

    @Test
    public void picksSettingsAndPilotNameSurviveARestart() {
        start();
        Phone.toMainMenu();
        Phone.pressOn("btnCont", 1);
        assertScreen("PlayerMenu.properties");
        // Focus moves down from the top until it reaches the name field.
        Phone.focus("txtPlayerName");
        String name = app.menu.findWidget("txtPlayerName").text().toString();
        key(Canvas.KEY_STAR);
        key(Canvas.KEY_NUM7);
        key(Canvas.KEY_NUM3);
        // The expected name drops the last character and adds "73": the star key deletes one
        // character, then 7 and 3 are typed.
        name = name.substring(0, name.length() - 1) + "73";
        Phone.pressOn("btnBack", 1);
        // One step forward, so the restart must bring back aircraft 1.
        Phone.pressOn("btnNextAircraft", 1);
        Phone.pressOn("btnSettings", 1);
        assertScreen("gsetting.properties");
        // The expected selection is the flipped one (1 minus the current value), which a single
        // press on soundEffect should produce.
        int sound = 1 - app.menu.getSettings().getAttributeInt("soundEffect", "selected");
        Phone.pressOn("soundEffect", 1);
        Phone.pressOn("btnBack", 1);
        // Leaving the settings switches the speaker
        Sound transit = app.menu.loadSound("transit");
        // The state is reset to 0 before playing, so a state of 2 afterwards must come from this
        // play call, and that happens only when the new sound selection is 0.
        transit.state = 0;
        Application.speaker.play(transit);
        assertEquals(sound == 0, transit.state == 2);

        start();
        // Plain FIRE presses instead of toMainMenu, which would reset the saved aircraft to 0.
        for (int i = 0; i < 3; i++) {
            Phone.press(Canvas.FIRE);
        }
        assertScreen("MainMenu.properties");
        assertEquals(1, app.aircraftSelected);
        Phone.pressOn("btnSettings", 1);
        assertEquals(sound, app.menu.getSettings().getAttributeInt("soundEffect", "selected"));
        // Turns the sound back and selects aircraft 0 again, leaving the saved settings as they
        // were at the start.
        Phone.pressOn("soundEffect", 1);
        Phone.pressOn("btnBack", 1);
        Phone.pressOn("btnLastAircraft", 1);
        Phone.pressOn("btnCont", 1);
        assertEquals(name, app.menu.findWidget("txtPlayerName").text().toString());
    }

    private void start() {
        app = Phone.start("");
        Phone.stopLoop();
    }

    /**
     * Polls the scene path every 20 ms for up to 10 s, because scene changes happen on the
     * emulator's thread.
     */
    private void waitForScreen(final String name) {
        Phone.waitFor(new Phone.Condition() {
            public boolean met() {
                return app.menu.getScenePath().endsWith(name);
            }
        }, 10000);
    }

    private void assertScreen(String name) {
        // The current path is the failure message, so a failure shows which screen the test
        // actually reached.
        assertTrue(app.menu.getScenePath(), app.menu.getScenePath().endsWith(name));
    }

    /**
     * Sends a raw key code rather than a game action, as the number and star keys need.
     */
    private static void key(int keyCode) {
        Application.desktop.keyPressed(keyCode);
        Application.desktop.keyReleased(keyCode);
    }
}
