package com.dorrenix.supergstuntjava;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;

import unnamed.GuiLayout;
import unnamed.ScoreBoard;

/**
 * The menus of the real App on the headless phone: keys lead from screen to screen, and what the
 * player sets is kept over a restart.
 */
public class MenuFlowTest {
    private App app;

    @Test
    public void startLeadsFromTheCoverThroughIntroAndPromptToTheMainMenu() {
        start();
        assertScreen("cover.properties");
        assertEquals("Version 1.2 (Trial Version)", app.menu.findWidget("txtVerion").text().toString());
        Phone.press(Canvas.FIRE);
        assertScreen("intro.properties");
        assertEquals("/gui/movie0.gif", app.menu.findWidget("sptMovie").image.name);
        Phone.press(Canvas.UP);
        assertScreen("back.properties");
        GuiLayout prompt = (GuiLayout) app.menu.findComponent("scenePrompt");
        int x = prompt.x;
        Phone.frames(3, 0.1f);
        assertTrue(prompt.x < x);
        Phone.press(Canvas.FIRE);
        assertScreen("MainMenu.properties");
    }

    @Test
    public void mainMenuClampsItsChoicesHidesContinueForTrialOnesAndLeadsToTheScoreboard() {
        start();
        toMainMenu();
        pressOn("btnLastScene", 3);
        assertEquals(0, app.sceneSelected);
        pressOn("btnNextScene", 3);
        assertEquals(2, app.sceneSelected);
        assertEquals("Harbor", app.menu.findWidget("txtSceneName").text().toString());
        assertTrue(app.menu.findWidget("txtSceneUnavailable").visible);
        assertFalse(app.menu.findWidget("btnCont").visible);
        pressOn("btnLastScene", 2);
        assertTrue(app.menu.findWidget("btnCont").visible);
        pressOn("btnNextAircraft", 3);
        assertEquals(2, app.aircraftSelected);
        assertTrue(app.menu.findWidget("txtAircraftUnavailable").visible);
        assertFalse(app.menu.findWidget("btnCont").visible);
        pressOn("btnLastAircraft", 2);
        assertTrue(app.menu.findWidget("btnCont").visible);

        ScoreBoard.addRecord("Island", "Ace", 1234, "2026-01-02");
        pressOn("btnCont", 1);
        assertScreen("PlayerMenu.properties");
        assertEquals("Island", app.menu.findWidget("titScoreboard").text().toString());
        String board = app.menu.findWidget("sptScoreBox").text().toString();
        assertTrue(board, board.startsWith("Pilot\tScore\tDate\n"));
        assertEquals(4, board.split("\n").length);
        assertTrue(board, board.indexOf("\t1234\t2026-01-02") > 0);
    }

    @Test
    public void soundSettingAndPilotNameSurviveARestart() {
        start();
        toMainMenu();
        pressOn("btnSettings", 1);
        assertScreen("gsetting.properties");
        int sound = 1 - app.menu.getSettings().getAttributeInt("soundEffect", "selected");
        pressOn("soundEffect", 1);
        pressOn("btnBack", 1);
        pressOn("btnCont", 1);
        assertScreen("PlayerMenu.properties");
        focus("txtPlayerName");
        String name = app.menu.findWidget("txtPlayerName").text().toString();
        key(Canvas.KEY_STAR);
        key(Canvas.KEY_NUM7);
        key(Canvas.KEY_NUM3);
        name = name.substring(0, name.length() - 1) + "73";
        pressOn("btnBack", 1);

        start();
        toMainMenu();
        pressOn("btnSettings", 1);
        assertEquals(sound, app.menu.getSettings().getAttributeInt("soundEffect", "selected"));
        pressOn("btnBack", 1);
        pressOn("btnCont", 1);
        assertEquals(name, app.menu.findWidget("txtPlayerName").text().toString());
    }

    private void start() {
        app = Phone.start("");
        Phone.stopLoop();
    }

    private void toMainMenu() {
        for (int i = 0; i < 3; i++) {
            Phone.press(Canvas.FIRE);
        }
        assertScreen("MainMenu.properties");
        // Back at the first scene, so that Continue is there
        pressOn("btnLastScene", 3);
    }

    private void assertScreen(String name) {
        assertTrue(app.menu.getScenePath(), app.menu.getScenePath().endsWith(name));
    }

    /** Moves the focus down to the widget. */
    private void focus(String name) {
        for (int i = 0; !app.menu.getFocusedWidget().name.equalsText(name); i++) {
            assertTrue("no way to " + name, i < 20);
            Phone.press(Canvas.DOWN);
        }
    }

    private void pressOn(String name, int times) {
        focus(name);
        for (int i = 0; i < times; i++) {
            Phone.press(Canvas.FIRE);
        }
    }

    private static void key(int keyCode) {
        Application.desktop.keyPressed(keyCode);
        Application.desktop.keyReleased(keyCode);
    }
}
