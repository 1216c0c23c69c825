/*
 * Plays whole flights through the app's own menus and checks the results on PlaneController and
 * FlightScene fields. Each test first calls fly() to reach the flight, then usually moves the
 * plane with place() and runs a set number of frames of a fixed length. The nose() and wingY()
 * helpers turn the plane's local z and x axes through its orientation.
 */
package com.dorrenix.supergstuntjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;

import unnamed.GuiWidget;
import unnamed.Matrix4;
import unnamed.Vector3;

/**
 * A flight over the placeholder level, started from the pilot menu of the real App on the headless
 * phone, with the frames driven by the test.
 */
public class FlightTest {
    private App app;
    private FlightScene flight;
    private PlaneController plane;

    @Test
    public void startGameLoadsTheLevelAndPlacesThePlaneBehindTheFirstGate() {
        fly();
        assertTrue(flight.sceneReady);
        assertEquals(6, flight.gateCount);
        // gate_1 .. gate_6 in their numbers' order, gate_1 at (300, 30, 0) and gate_4 at (-300, 80, 0)
        assertEquals(300, flight.gatePositions[0].x, 0.5f);
        assertEquals(-300, flight.gatePositions[3].x, 0.5f);
        assertEquals(80, flight.gatePositions[3].y, 0.5f);
        Vector3 toGate = new Vector3();
        toGate.setFromTo(flight.gatePositions[0], plane.position);
        // The plane starts about 144 units from gate 1, give or take 15.
        assertEquals(144, toGate.length(), 15);
        // The nose vector has unit length, so a dot product above 0.9 times the distance keeps
        // gate 1 within about 26 degrees of straight ahead.
        assertTrue(Vector3.dot(nose(), toGate) > 0.9f * toGate.length());
        assertTrue(flight.mainScene.findObject("gateindicator").visible);
        assertTrue(((unnamed.GuiLayout) flight.findComponent("console")).visible);
    }

    @Test
    public void keysAndTiltBankThePlaneAndTheCeilingHoldsIt() {
        fly();
        int left = Application.desktop.getKeyCode(Canvas.LEFT);
        Application.desktop.keyPressed(left);
        assertEquals(4, flight.inputFlags);
        // Twenty frames of 0.04 s hold LEFT for 0.8 s.
        Phone.frames(20, 0.04f);
        Application.desktop.keyReleased(left);
        assertEquals(0, flight.inputFlags);
        float bank = wingY();
        assertTrue("banked " + bank, Math.abs(bank) > 0.05f);

        // Removes the bank from the key test, so the tilt must bank the plane on its own.
        level();
        Application.accelerometer.enabled = true;
        Application.accelerometer.feed(25, 0, 0);
        assertEquals(8, flight.inputFlags);
        Phone.frames(40, 0.04f);
        // A negative product means the wing now points the opposite way to the key bank.
        assertTrue("tilt banks the other way", wingY() * bank < 0);

        // At height 400, 0.4 s of flight is enough to bring the plane below 399.
        place(0, 400, 0);
        Phone.frames(10, 0.04f);
        assertTrue(plane.position.y < 399);
    }

    @Test
    public void gatesScoreWhenPassedAndAreMissedBeside() {
        fly();
        Vector3 nose = nose();
        Vector3 at = new Vector3();
        at.set(flight.gatePositions[0]);
        // Starts 10 units behind gate 1 along the nose, then flies 1.6 s through it.
        at.addScaled(nose, -10);
        place(at.x, at.y, at.z);
        Phone.frames(40, 0.04f);
        assertEquals(1, plane.hitCount);
        assertEquals(1, plane.nextTargetIndex);
        assertTrue(flight.mainScene.findObject("flyable").visible);

        // Beside the next gate: first marked as a near miss, then missed
        Vector3 side = new Vector3(1, 0, 0);
        // Local x is the right wing direction.
        plane.orientation.transformVector(side);
        at.set(flight.gatePositions[1]);
        at.addScaled(nose(), -12);
        // 12 units behind the next gate and 8 to its right, so the plane passes beside it; 2.4 s
        // is enough for both the near miss and the miss.
        at.addScaled(side, 8);
        place(at.x, at.y, at.z);
        Phone.frames(60, 0.04f);
        assertEquals(1, plane.missCount);
        assertEquals(2, plane.nextTargetIndex);
    }

    @Test
    public void landingAndHittingTheTowerCostPointsAndTheFieldsEdgeTurnsThePlaneBack() {
        fly();
        // Just above the ground; three frames touch down, and the plane comes to rest at about
        // 0.84.
        place(0, 1.2f, 0);
        Phone.frames(3, 0.04f);
        assertTrue(plane.touchingGround);
        assertEquals(1, plane.speechCount);
        assertEquals(0.84f, plane.position.y, 0.1f);

        // Towards the tower's west wall at x = 149
        Matrix4 east = new Matrix4();
        east.setRotationY(1.5707964f);
        plane.orientation.set(east);
        // Nine units short of the tower wall, at a height and z inside the tower.
        place(140, 60, 95);
        int score = plane.hitThreshold;
        Phone.frames(30, 0.04f);
        assertEquals(2, plane.speechCount);
        assertTrue(plane.position.x < 149);
        // 1.2 s against the wall costs more than 60 points on top of the normal loss.
        assertTrue(plane.hitThreshold < score - 60);

        // x = 520 lies outside the field.
        place(520, 60, 0);
        Phone.frames(2, 0.04f);
        assertTrue(plane.turningAround);
        assertEquals("O.F.", flight.getMessageContext());
        // Closed by FIRE, the box is no longer the "O.F." one; back inside, the flight goes on
        Phone.press(Canvas.FIRE);
        assertEquals(null, flight.getMessageContext());
        place(0, 60, 0);
        Phone.frames(2, 0.04f);
        assertFalse(plane.turningAround);
    }

    @Test
    public void hudShowsTimeScoreAndGatesAndBlinksALowScore() {
        fly();
        // 25 frames of 0.1 s make 2.5 s, and the timer shows whole seconds, "02".
        Phone.frames(25, 0.1f);
        assertEquals("02", widget("sptTime").text().toString());
        assertEquals(String.valueOf(plane.hitThreshold), widget("sptScore").text().toString());
        assertEquals("1/0", widget("sptGate").text().toString());
        int score = plane.hitThreshold;
        Phone.frames(10, 0.1f);
        // One more second of flight costs exactly 60 points.
        assertEquals(score - 60, plane.hitThreshold);

        // 400 is low enough to bring up the warning; the changing cursor after another second
        // shows that it blinks.
        plane.hitThreshold = 400;
        Phone.frames(10, 0.1f);
        GuiWidget message = widget("sptMessage");
        assertTrue(message.visible);
        assertEquals("Low Score Level!", message.text().toString());
        int cursor = message.cursor;
        Phone.frames(10, 0.1f);
        assertTrue(message.cursor != cursor);
    }

    @Test
    public void cameraAndTiltButtonsToggle() {
        fly();
        // FIRE on the default focus switches the camera to mode 4 and hides the plane model; a
        // second FIRE gives mode 5.
        Phone.press(Canvas.FIRE);
        assertEquals(4, flight.mainScene.camera.getMode());
        assertFalse(plane.model.visible);
        assertTrue(widget("sptDash").visible);
        Phone.press(Canvas.FIRE);
        assertEquals(5, flight.mainScene.camera.getMode());

        key(Canvas.KEY_POUND);
        assertTrue(flight.getFocusedWidget().name.equalsText("pegtopButton"));
        boolean tilt = Application.accelerometer.enabled;
        Phone.press(Canvas.FIRE);
        assertEquals(!tilt, Application.accelerometer.enabled);
    }

    @Test
    public void exitAsksAndNoResumesYesLeaves() {
        fly();
        // Two presses of KEY_POUND move the focus from the camera button past pegtopButton to the
        // exit button.
        key(Canvas.KEY_POUND);
        key(Canvas.KEY_POUND);
        Phone.press(Canvas.FIRE);
        assertEquals("Quit Now ?", widget("txtMessage").text().toString());
        assertFalse(flight.acceptingInput);
        // RIGHT moves the choice to the answer that resumes the flight.
        Phone.press(Canvas.RIGHT);
        Phone.press(Canvas.FIRE);
        assertEquals(null, flight.getMessageContext());
        assertTrue(flight.acceptingInput);

        // Focus is still on exit: the first FIRE asks again and the second accepts the default
        // answer, which leaves.
        Phone.press(Canvas.FIRE);
        Phone.press(Canvas.FIRE);
        assertEquals(null, app.flight);
        assertTrue(app.menu.getScenePath().endsWith("MainMenu.properties"));
    }

    @Test
    public void afterTheLastGateTheMissionIsWonAndItsSummarySavesTheRecord() {
        fly();
        // Marks every gate as passed, so the next gate update wins the mission.
        plane.nextTargetIndex = flight.gateCount;
        flight.updateGateMaterials();
        assertEquals(1, flight.missionState);
        // 2.5 s of frames bring up the result message.
        Phone.frames(5, 0.5f);
        assertEquals("MISSION_WON", flight.getMessageContext());
        assertTrue(plane.flying);
        assertTrue(plane.firing);
        // The camera cycles its shots, the placed one with a loop
        Phone.frames(30, 0.5f);
        assertEquals(0, flight.mainScene.camera.getMode());
        assertTrue(plane.rolling);

        Phone.press(Canvas.FIRE);
        assertTrue(widget("txtScoreValue").visible);
        assertEquals(String.valueOf(app.missionScore), widget("txtScoreValue").text().toString());
        assertTrue(widget("btnCloseSummary").visible);
        // The flight stops playing on under its summary: no result message comes back over it
        Phone.frames(5, 0.5f);
        assertEquals(null, flight.getMessageContext());
        Phone.press(Canvas.FIRE);
        assertTrue(app.menu.getScenePath().endsWith("MainMenu.properties"));
        Phone.pressOn("btnCont", 1);
        // The board lists rows as name, tab, score, tab; an index above 0 also shows the row is
        // not first in the text.
        String board = app.menu.findWidget("sptScoreBox").text().toString();
        assertTrue(board, board.indexOf("Tester\t" + app.missionScore + "\t") > 0);
        // The name taken into the flight by Start is kept, over a restart too
        assertEquals("Tester", app.menu.findWidget("txtPlayerName").text().toString());
        // A fresh start must still fill in the name.
        app = Phone.start("");
        Phone.stopLoop();
        Phone.toMainMenu();
        Phone.pressOn("btnCont", 1);
        assertEquals("Tester", app.menu.findWidget("txtPlayerName").text().toString());
    }

    @Test
    public void aScoreOfZeroFailsTheStage() {
        fly();
        // At 60 points a second, 10 points run out within the 2 s that follows.
        plane.hitThreshold = 10;
        Phone.frames(4, 0.5f);
        assertEquals("MISSION_LOST", flight.getMessageContext());
        assertTrue(flight.ended);
        Phone.press(Canvas.FIRE);
        assertTrue(app.menu.getScenePath().endsWith("MainMenu.properties"));
    }

    @Test
    public void theTrialEndsAfterTwoMinutesOfPlay() {
        fly();
        // 121 s is just past the two minutes.
        app.playTime = 121;
        Phone.frames(2, 0.5f);
        assertEquals("TIME_OUT", flight.getMessageContext());
        Phone.press(Canvas.FIRE);
        assertTrue(app.menu.getScenePath().endsWith("MainMenu.properties"));
    }

    /** Through the menus to the flight over the trial's level, as a player would. */
    private void fly() {
        app = Phone.start("");
        Phone.stopLoop();
        Phone.toMainMenu();
        Phone.pressOn("btnCont", 1);
        Phone.focus("txtPlayerName");
        // Twelve KEY_STAR presses come before the letters, and later asserts check that the field
        // then holds only "Tester".
        for (int i = 0; i < 12; i++) {
            key(Canvas.KEY_STAR);
        }
        // Character codes are passed directly as key codes.
        key('T');
        key('e');
        key('s');
        key('t');
        key('e');
        key('r');
        Phone.pressOn("btnStartGame", 1);
        flight = app.flight;
        assertTrue(Phone.scene() == flight);
        // The controller is the tag of the "prop" object inside "plane".
        plane = (PlaneController) flight.mainScene.findObject("plane").getObject("prop").tag;
        // With the accelerometer off, tilt cannot steer during the test's frames.
        Application.accelerometer.enabled = false;
        Phone.frames(2, 0.04f);
    }

    private Vector3 nose() {
        Vector3 v = new Vector3(0, 0, 1);
        plane.orientation.transformVector(v);
        return v;
    }

    /** How far the right wing tip points up. */
    private float wingY() {
        Vector3 v = new Vector3(1, 0, 0);
        plane.orientation.transformVector(v);
        return v.y;
    }

    private void level() {
        Matrix4 m = new Matrix4();
        // Keeps only the plane's position, with no rotation.
        m.setTranslationFrom(plane.position);
        plane.orientation.set(m);
    }

    private void place(float x, float y, float z) {
        plane.position.set(x, y, z);
        // Setting the previous position to the new one means the next frame sees no movement from
        // the old spot to the new one.
        plane.previousPosition.set(plane.position);
        // The orientation's translation is kept equal to the position.
        plane.orientation.setTranslationFrom(plane.position);
    }

    private GuiWidget widget(String name) {
        return flight.findWidget(name);
    }

    private static void key(int keyCode) {
        // A full key press is a press followed by a release.
        Application.desktop.keyPressed(keyCode);
        Application.desktop.keyReleased(keyCode);
    }
}
