/*
 * Drives the menu screens: one object serves several loaded scene files, and each callback chooses
 * its behaviour by searching the current scene path for a file name. onLoadScene fills in widgets
 * when a scene opens, onUpdate animates the alerts and the scrolling text each frame, onPadEvent
 * moves the scene and aircraft selections and starts a game, and onSave writes selections, scores
 * and the player name to the settings. The selected indices live on the shared App, so showScene,
 * showAircraft, the settings and startGame all read the same values. Widget focus is shown through
 * widget state: 1 for focused and 0 otherwise.
 */
package com.dorrenix.supergstuntjava;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.PadListener;
import com.dorrenix.minifc.miniawt.DeviceMetrics;

import unnamed.SampleFilter;
import unnamed.GuiLayout;
import unnamed.TextBuffer;
import unnamed.Sound;
import unnamed.Texture;
import unnamed.ColorUtil;
import unnamed.WidgetListener;
import unnamed.SoundEffects;
import unnamed.MovieListener;
import unnamed.GameSettings;
import unnamed.GuiWidget;
import unnamed.ScoreBoard;
import unnamed.MathUtil;
import unnamed.GuiScene;

public final class MenuScene extends GuiScene implements SampleFilter, WidgetListener, MovieListener, PadListener {

	private App app;
	private float aircraftPulsePhase = 0.0F;
	private float scenePulsePhase = 0.0F;

	public MenuScene(App app) {
		// Assigns itself to the inherited callback field, so hooks the base scene invokes through
		// it land in this class.
		this.app = app;
		callback = this;
	}

	public final void markDirty() {
		dirty = true;
	}

	/**
	 * Branches are tested in order, so a path that contains more than one of the names only takes
	 * the first matching branch.
	 */
	public final void onLoadScene() {
        String path = getScenePath();

        GuiLayout guiLayout = (GuiLayout) findComponent("SceneGUI");
        // For every scene except the settings ones, the layout's listener and selection filter
        // point here, so focus changes go through onFocusChanged and selections go through accept.
        if (guiLayout != null && path.indexOf("gsetting") == -1) {
            guiLayout.widgetListener = this;
            guiLayout.selectionFilter = this;
        }

        if (path.indexOf("cover.properties") != -1) {
            TextBuffer versionText = ((GuiLayout) findComponent("coverScene")).getWidget("txtVerion").text();
            versionText.setString("Version 1.2");

            // The same sceneResourcesMissing flag also controls the unavailable labels and the
            // continue button in showAircraft and showScene.
            if (app.sceneResourcesMissing) {
                versionText.append(" (Trial Version)");
            }
        } else if (path.indexOf("intro.properties") != -1) {
            GuiWidget movieWidget = ((GuiLayout) findComponent("SceneGUI")).getWidget("sptMovie");
            // This is the first movie of the cycle. It does not loop, so onMovieFrame sees its
            // last frame and loads the next file.
            movieWidget.image = imageLoader.load("/gui/", "movie0.gif", false);
            movieWidget.image.scaleTo(movieWidget.width, movieWidget.height);
            movieWidget.image.setFrame(0);
            movieWidget.image.listener = this;
            movieWidget.image.loop = false;

            Sound sound = loadSound("titleMusic");
            Application.speaker.playLoop(sound);

            refresh();
        } else if (path.indexOf("back.properties") != -1) {
            refresh();
        } else if (path.indexOf("MainMenu.properties") != -1) {
            GameSettings settings = getSettings();
            // Stored selections are restored before the previews are drawn, with 0 as the default
            // for both; onSave writes them back.
            app.sceneSelected = settings.getInt("sceneSelected", 0);
            app.aircraftSelected = settings.getInt("aircraftSelected", 0);

            showAircraft(app.aircraftSelected);
            showScene(app.sceneSelected);

            GuiLayout sceneGui = (GuiLayout) findComponent("SceneGUI");

            // If showAircraft or showScene left btnCont hidden, focus starts on the next-aircraft
            // button instead.
            if (!sceneGui.getWidget("btnCont").visible) {
                sceneGui.focus = sceneGui.getWidget("btnNextAircraft");
            }

            refresh();
        } else if (path.indexOf("PlayerMenu.properties") != -1) {
            String[] columnKeys = {"name", "score", "date"};
            String[] columnLabels = {"Pilot", "Score", "Date"};

            String currentScene = app.sceneNames[app.sceneSelected];

            GuiLayout menuGui = (GuiLayout) findComponent("SceneGUI");
            // The title and the score box both use the selected scene's name, looked up in
            // app.sceneNames by the index restored on the main menu.
            menuGui.getWidget("titScoreboard").setText(currentScene);

            ScoreBoard.populate(menuGui.getWidget("sptScoreBox"), 3, columnKeys, columnLabels, null, currentScene, "---");
        } else if (path.indexOf("MissionSummary.properties") != -1) {
            GuiLayout summaryGui = (GuiLayout) findComponent("SceneSummary");

            // One buffer is reused: setInt rewrites it before each widget receives it.
            TextBuffer buffer = TextBuffer.create();
            buffer.setInt(app.missionScore);
            summaryGui.getWidget("txtScoreValue").setText(buffer);

            buffer.setInt(app.missionPassedGates);
            summaryGui.getWidget("txtPassedValue").setText(buffer);

            buffer.setInt(app.missionMissedGates);
            summaryGui.getWidget("txtMissedValue").setText(buffer);

            buffer.setInt(app.missionCollisions);
            summaryGui.getWidget("txtCollisionsValue").setText(buffer);

            TextBuffer timeIndicator = summaryGui.getWidget("txtTimeValue").text();
            timeIndicator.setLength(0);

            // Time is shown as minutes:seconds with two-digit seconds; for example, 125.7 gives
            // minutes 2, seconds 5 and the text 2:05.
            int minutes = (int) (app.missionTime / 60.0F);
            int seconds = (int) (app.missionTime - minutes * 60.0F);

            buffer.setInt(minutes);
            timeIndicator.append(buffer);
            timeIndicator.append(":");

            if (seconds < 10) {
                timeIndicator.append("0");
            }

            buffer.setInt(seconds);
            timeIndicator.append(buffer);

            // Rows revealed one after another
            String[][] animationSequence = new String[][] {
                {"txtTime", "txtTimeValue", "txtL1"},
                {"txtPassed", "txtPassedValue", "txtL2"},
                {"txtMissed", "txtMissedValue", "txtL3"},
                {"txtCollisions", "txtCollisionsValue", "txtL4"},
                {"txtScore", "txtScoreValue", "txtL5"},
                {"btnCloseSummary", null, null}
            };

            // Each step repaints, waits 800 ms and then reveals its row, so loading blocks for
            // about 4.8 seconds. The close button, revealed last, is not shown by any repaint
            // inside this loop.
            for (int step = 0; step < animationSequence.length; ++step) {
                refreshDisplay();
                Application.sleep(800L);

                // Null entries pad the final row, which holds only the button.
                for (int index = 0; index < 3; ++index) {
                    String identifier = animationSequence[step][index];
                    if (identifier != null) {
                        summaryGui.getWidget(identifier).visible = true;
                    }
                }
            }
        }
    }

	/**
	 * Persists state for the current scene; onPadEvent also calls this just before starting a
	 * game.
	 */
	public final void onSave() {
        String scenePath = getScenePath();
        GameSettings settings = getSettings();

        if (scenePath.indexOf("MainMenu.properties") != -1) {
            settings.put("sceneSelected", String.valueOf(app.sceneSelected));
            settings.put("aircraftSelected", String.valueOf(app.aircraftSelected));
            saveSettings();
        } else if (scenePath.indexOf("PlayerMenu.properties") != -1) {
            GuiLayout layout = (GuiLayout) findComponent("SceneGUI");
            GuiWidget scoreboard = layout.getWidget("sptScoreBox");
            // Scoreboard data is stored before the player name is put into the settings and the
            // settings are saved.
            ScoreBoard.store(scoreboard);

            settings.setAttribute("txtPlayerName", "text", layout.getWidget("txtPlayerName").text().toString());
            saveSettings();
        } else if (scenePath.indexOf("gsetting") != -1) {
            // Sound effects are on when the soundEffect option's selected value is 0, and off for
            // any other value.
            SoundEffects.setEnabled(settings.getAttributeInt("soundEffect", "selected") == 0);
        }
    }

	public final void onUpdate(float dt) {
        String scenePath = getScenePath();

        if (scenePath.indexOf("MainMenu.properties") != -1) {
            float pulse;
            int alertColor;

            GuiWidget aircraftAlert = findWidget("txtAircraftUnavailable");
            if (aircraftAlert.visible) {
                // Each alert has its own phase, which advances only while that alert is visible.
                // cos(phase*8) stays below -0.7 for about a quarter of its period of roughly
                // 0.785, so the text turns blue for about 0.2 of that period and is yellow the
                // rest of the time.
                pulse = MathUtil.cos(aircraftPulsePhase * 8.0F);
                aircraftPulsePhase += dt;

                alertColor = pulse > -0.7F ? ColorUtil.rgb(255, 220, 0)
                        : ColorUtil.rgb(0, 0, 225);

                aircraftAlert.textColor = alertColor;
                aircraftAlert.outlineColor = alertColor;
            }

            GuiWidget sceneAlert = findWidget("txtSceneUnavailable");
            if (sceneAlert.visible) {
                // Sine is used here instead of cosine, so the scene alert flashes at a different
                // point in its cycle than the aircraft alert.
                pulse = MathUtil.sin(scenePulsePhase * 8.0F);
                scenePulsePhase += dt;

                alertColor = pulse > -0.7F ? ColorUtil.rgb(255, 220, 0)
                        : ColorUtil.rgb(0, 0, 225);

                sceneAlert.textColor = alertColor;
                sceneAlert.outlineColor = alertColor;
            }
        } else if (scenePath.indexOf("back.properties") != -1) {
            // Scroll the prompt leftwards and wrap it around
            GuiLayout promptLayout = (GuiLayout) findComponent("scenePrompt");

            // The pixel step scales with dt but is at least 1; for example, dt 0.016 times a
            // scaled 40 gives 0.64, which truncates to 0 and is raised to 1.
            int speed = (int) (dt * DeviceMetrics.scale(40));
            if (speed <= 0) {
                speed = 1;
            }

            promptLayout.x -= speed;
            // Once the layout is fully past the left edge, it restarts at the right edge of the
            // screen.
            if (promptLayout.x < -promptLayout.width) {
                promptLayout.x = screenWidth;
            }
        }
    }

	public final void onPadEvent(int event) {
        // Only event 1 is acted on; every other pad event is ignored.
        if (event != 1) {
            return;
        }

        GuiWidget activeWidget = getFocusedWidget();
        if (activeWidget == null) {
            return;
        }

        TextBuffer widgetId = activeWidget.name;
        if (widgetId.compareText("btnExit") == 0) {
            Application.exit();
            return;
        }

        // The index moves by one and is clamped to 0..sceneNum-1. At either end the index stays
        // where it is, so no sound, reload or refresh happens.
        if (widgetId.equalsText("btnLastScene") || widgetId.equalsText("btnNextScene")) {
            int oldScene = app.sceneSelected;
            int direction = widgetId.equalsText("btnLastScene") ? -1 : 1;
            app.sceneSelected += direction;

            if (app.sceneSelected > app.sceneNum - 1) {
                app.sceneSelected = app.sceneNum - 1;
            } else if (app.sceneSelected < 0) {
                app.sceneSelected = 0;
            }

            if (oldScene != app.sceneSelected) {
                Application.speaker.play(loadSound("transit"));
                // Input is switched off before the preview is reloaded and the screen refreshed.
                acceptingInput = false;
                showScene(app.sceneSelected);
                refresh();
                return;
            }
        } else if (widgetId.equalsText("btnLastAircraft") || widgetId.equalsText("btnNextAircraft")) {
            int oldAircraft = app.aircraftSelected;
            int direction = widgetId.equalsText("btnLastAircraft") ? -1 : 1;
            // Uses the same clamping as the scene selection, bounded by aircraftNum.
            app.aircraftSelected += direction;

            if (app.aircraftSelected > app.aircraftNum - 1) {
                app.aircraftSelected = app.aircraftNum - 1;
            } else if (app.aircraftSelected < 0) {
                app.aircraftSelected = 0;
            }

            if (oldAircraft != app.aircraftSelected) {
                Application.speaker.play(loadSound("transit"));
                acceptingInput = false;
                showAircraft(app.aircraftSelected);
                refresh();
                return;
            }
        } else if (widgetId.equalsText("btnStartGame")) {
            // Input is turned off, and the name is read before onSave runs. The current selection
            // indices are then passed to startGame.
            acceptingInput = false;
            String playerName = findWidget("txtPlayerName").text().toString();
            onSave();
            app.startGame(app.sceneSelected, app.aircraftSelected, playerName);
        }
	}

	public final void onFocusChanged(GuiWidget oldWidget, GuiWidget newWidget) {
		// The widget losing focus gets state 0 and the new one gets state 1; either may be null.
		if (oldWidget != null) oldWidget.state = 0;
		if (newWidget != null) newWidget.state = 1;
	}

	/**
	 * Accepts every widget offered for selection and gives it the focused state 1.
	 */
	public final boolean accept(GuiWidget widget) {
		widget.state = 1;
		return true;
	}

	public final void onMovieFrame(Texture movie, int currentFrame) {
        if (currentFrame == movie.frameCount - 1) {
            // Digit after "/gui/movie" selects the next of three movies
            int movieValue = movie.name.charAt(10) - '0';

            GuiLayout sceneGuiLayout = (GuiLayout) findComponent("SceneGUI");
            GuiWidget movieWidget = sceneGuiLayout.getWidget("sptMovie");

            imageLoader.release(movieWidget.image);

            // (movieValue + 1) % 3 wraps after the third movie: when movie2 ends, movie0.gif
            // loads. The listener and loop flag are set again so the new movie also reports its
            // last frame.
            movieWidget.image = imageLoader.load("/gui/", "movie" + (movieValue + 1) % 3 + ".gif", false);
            movieWidget.image.scaleTo(movieWidget.width, movieWidget.height);
            movieWidget.image.setFrame(0);
            movieWidget.image.listener = this;
            movieWidget.image.loop = false;
        }
	}

	/**
	 * Releases the previous preview image, then loads the aircraft's _icon.gif from /aircraft/,
	 * scaled to the widget. When sceneResourcesMissing is set, the unavailable label is shown if
	 * the name is absent from availableAircraftInTrial, and the continue button is updated.
	 */
	private void showAircraft(int index) {
        GuiLayout selectionLayout = (GuiLayout) findComponent("SceneGUI");
        GuiWidget previewWidget = selectionLayout.getWidget("sptAircraftPreview");
        if (previewWidget.image != null) {
            imageLoader.release(previewWidget.image);
        }

        String aircraftFolder = app.aircraftNames[index];
        String assetName = aircraftFolder + "_icon.gif";
        String previewTexturePath = "/aircraft/";

        Texture aircraftTexture = imageLoader.load(previewTexturePath, assetName, false);
        aircraftTexture.scaleTo(previewWidget.width, previewWidget.height);
        previewWidget.image = aircraftTexture;

        if (app.sceneResourcesMissing) {
            selectionLayout.getWidget("txtAircraftUnavailable").visible = app.availableAircraftInTrial.indexOf(aircraftFolder) == -1;
            updateContinueButton();
        }
    }

	/**
	 * Works like showAircraft, but for the scene preview loaded from /scenes/, and it also writes
	 * the scene name into txtSceneName.
	 */
	private void showScene(int index) {
        GuiLayout menuLayout = (GuiLayout) findComponent("SceneGUI");
        GuiWidget previewWidget = menuLayout.getWidget("sptScenePreview");
        if (previewWidget.image != null) {
            imageLoader.release(previewWidget.image);
        }

        String sceneFolder = app.sceneNames[index];
        String assetName = sceneFolder + "_icon.gif";
        String previewTexturePath = "/scenes/";

        Texture sceneTexture = imageLoader.load(previewTexturePath, assetName, false);
        sceneTexture.scaleTo(previewWidget.width, previewWidget.height);
        previewWidget.image = sceneTexture;

        menuLayout.getWidget("txtSceneName").setText(sceneFolder);

        if (app.sceneResourcesMissing) {
            menuLayout.getWidget("txtSceneUnavailable").visible = app.availableSceneInTrial.indexOf(sceneFolder) == -1;
            updateContinueButton();
        }
    }

	/**
	 * btnCont is visible only when neither unavailable label is showing, so its state reflects
	 * whichever of showAircraft or showScene ran last.
	 */
	private void updateContinueButton() {
        GuiLayout menuGui = (GuiLayout) findComponent("SceneGUI");
        GuiWidget aircraftBlocked = menuGui.getWidget("txtAircraftUnavailable");
        GuiWidget sceneBlocked = menuGui.getWidget("txtSceneUnavailable");

        menuGui.getWidget("btnCont").visible = !aircraftBlocked.visible && !sceneBlocked.visible;
    }
}
