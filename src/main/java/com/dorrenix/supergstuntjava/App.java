package com.dorrenix.supergstuntjava;

import com.dorrenix.minifc.miniawt.Application;

/**
 * The game's MIDlet: leads from the cover through the menus to the flight and back.
 */
public final class App extends Application {
    public String[] sceneNames;
    public int sceneNum;
    public String[] aircraftNames;
    public int aircraftNum;
    public int sceneSelected;
    public int aircraftSelected;
    /** True when a scene's resources are not in the jar: the trial. */
    public boolean sceneResourcesMissing;
    public String availableSceneInTrial;
    public String availableAircraftInTrial;
    /** 0 software, 1 M3G, 2 OpenGL ES. */
    public int graphicsEngineType;
    public boolean isNokiaS605th;
    public float playTime;
    public float missionTime;
    public int missionScore, missionPassedGates, missionMissedGates, missionCollisions;
    public String pilotName;
    public MenuScene menu;
    public FlightScene flight;

    protected void start() { }
    /** Reads the launch arguments, sets the game up and shows the cover. */
    static void handleCommandLine(App app) { }
    public final void startGame(int scene, int aircraft, String pilot) { }
    /** 0 quit, 1 won (mission summary), 2 lost, 4 trial time-out. */
    public final void quitFlight(int reason) { }
    /** Puts the pilot, score and date on the scene's scoreboard. */
    public final void saveCombatRecord() { }
}
