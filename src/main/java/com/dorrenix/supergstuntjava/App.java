package com.dorrenix.supergstuntjava;

import java.io.InputStream;
import java.util.Calendar;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Platform;

import unnamed.GameSettings;
import unnamed.ScoreBoard;
import unnamed.SoundEffects;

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

    protected void start() {
        // The set-up runs off the thread that called start.
        new Thread(new AppLauncher(this)).start();
    }

    /** Reads the launch arguments, sets the game up and shows the cover. */
    static void handleCommandLine(App app) {
        String arguments = Application.getCommandLineArguments();
        int at = arguments == null ? -1 : arguments.indexOf("engine=");
        if (at != -1) {
            // Only the one character after "engine=" is read: "engine=2" gives 2, OpenGL ES.
            app.graphicsEngineType = arguments.charAt(at + 7) - '0';
        }
        app.sceneNames = new String[] {"Island", "Canyon", "Harbor"};
        app.sceneNum = app.sceneNames.length;
        app.aircraftNames = new String[] {"Crimson", "Azure", "Amber"};
        app.aircraftNum = app.aircraftNames.length;
        app.availableSceneInTrial = "Island";
        app.availableAircraftInTrial = "Crimson";
        // Any one scene missing marks the whole game as the trial.
        for (int i = 0; i < app.sceneNum; i++) {
            String name = app.sceneNames[i];
            InputStream in = app.getClass().getResourceAsStream("/scenes/" + name + "/" + name + ".3DS");
            if (in == null) {
                app.sceneResourcesMissing = true;
            } else {
                try {
                    in.close();
                } catch (Exception e) {
                    // Only its presence mattered
                }
            }
        }
        app.isNokiaS605th = Platform.type == 11;

        // The sound setting of the last run holds from the start
        GameSettings settings = new GameSettings();
        settings.loadFile("/gui/", "gsetting.properties");
        // Selected item 0 turns the sound effects on.
        SoundEffects.setEnabled(settings.getAttributeInt("soundEffect", "selected") == 0);
        settings.close();

        app.menu = new MenuScene(app);
        app.menu.loadScene("/gui/", "cover.properties");
        // The loop runs before the scene is set, so whoever waits for the scene finds it running
        desktop.start();
        desktop.setScene(app.menu);
    }

    public final void startGame(int scene, int aircraft, String pilot) {
        sceneSelected = scene;
        aircraftSelected = aircraft;
        pilotName = pilot;
        speaker.stopAll();
        // With no scene, the loop and the events skip the frame while the flight loads.
        desktop.setScene(null);
        flight = new FlightScene(this);
        flight.load(scene);
        desktop.setScene(flight);
    }

    /** 0 quit, 1 won (mission summary), 2 lost, 4 trial time-out. */
    public final void quitFlight(int reason) {
        // The software engine shows the flight's own summary, whose close button quits again
        if (reason == 1 && graphicsEngineType == 0) {
            flight.showSummary();
            return;
        }
        if (reason == 1) {
            saveCombatRecord();
        }
        // The flight is taken off the desktop before it is disposed, so nothing paints it half
        // gone.
        desktop.setScene(null);
        flight.dispose();
        flight = null;
        speaker.stopAll();
        desktop.setScene(menu);
        // A won flight leads to the summary, every other reason to the main menu.
        menu.loadScene("/gui/", reason == 1 ? "MissionSummary.properties" : "MainMenu.properties");
    }

    /** Puts the pilot, score and date on the scene's scoreboard. */
    public final void saveCombatRecord() {
        Calendar now = Calendar.getInstance();
        // Calendar.MONTH counts from 0.
        int month = now.get(Calendar.MONTH) + 1, day = now.get(Calendar.DAY_OF_MONTH);
        // Month and day get two digits, as in 2024-03-07.
        String date = now.get(Calendar.YEAR) + (month < 10 ? "-0" : "-") + month + (day < 10 ? "-0" : "-") + day;
        ScoreBoard.addRecord(sceneNames[sceneSelected], pilotName, missionScore, date);
    }
}
