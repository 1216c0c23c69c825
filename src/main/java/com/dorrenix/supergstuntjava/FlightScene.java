/*
 * Runs one level of a gate-racing flight game: load builds the 3D level, gates, collision world,
 * player aircraft, sounds and HUD, and sets sceneReady last. After that, update moves the
 * aircraft, labels, gate indicator, camera and ground each frame, and updateTimer advances play
 * time. tick alternates between refreshing the HUD and running the mission-end, timeout and
 * low-score alarm logic. missionState is 0 while racing and becomes nonzero when the last gate is
 * passed or the score reaches zero, which leads to the result message, then showSummary and
 * onPadEvent's button dispatch. Scratch vectors, the quaternion and the matrix are shared by most
 * methods, so none of them keeps a value from one call to the next.
 */
package com.dorrenix.supergstuntjava;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.DeviceMetrics;
import com.dorrenix.minifc.miniawt.GraphicsContext;
import com.dorrenix.minifc.miniawt.KeyListener;
import com.dorrenix.minifc.miniawt.PadListener;
import com.dorrenix.minifc.miniawt.Platform;
import com.dorrenix.minifc.miniawt.PointerListener;
import com.dorrenix.minifc.miniawt.ScreenInfo;
import com.dorrenix.minifc.miniawt.VirtualTPad;

import javax.microedition.lcdui.Canvas;

import unnamed.CameraBase;
import unnamed.CollisionWorld;
import unnamed.Face;
import unnamed.FrameOutput;
import unnamed.GameSettings;
import unnamed.GuiLayout;
import unnamed.GuiWidget;
import unnamed.Light;
import unnamed.Material;
import unnamed.Matrix4;
import unnamed.ObjectList;
import unnamed.Quaternion;
import unnamed.RenderHelper;
import unnamed.RenderTarget;
import unnamed.Scene;
import unnamed.SceneGroup;
import unnamed.SceneHost;
import unnamed.Sound;
import unnamed.SubdivisionState;
import unnamed.TextBuffer;
import unnamed.Tuple3Base;
import unnamed.Vector3;
import unnamed.GlUtil;
import unnamed.Accelerometer;
import unnamed.ColorUtil;
import unnamed.MathUtil;
import unnamed.TextUtil;

/**
 * Acts as its own pointer and key listener from construction, and as pad listener only when load
 * runs on a touch screen without a keypad.
 */
public final class FlightScene extends Scene implements SceneHost, PointerListener, KeyListener, PadListener {


    /**
     * Only raises the inherited dirty flag; nothing is drawn here.
     */
    public final void requestRedraw() {

        dirty = true;
    }


    /**
     * Does nothing when getSettings() is null; otherwise drops the collision world, camera,
     * layouts and aircraft, clears the static smoke model and the number buffer, and calls the
     * base dispose last so this scene's parts go before the base scene's.
     */
    public final void dispose() {

        if ( getSettings() == null ) {
        
            return;
        }

        // Released once and then nulled, so a later dispose call skips it.
        if ( this.collisionWorld != null ) {
        
            this.collisionWorld.release();
            this.collisionWorld = null;
        }

        this.camera = null;

        this.mainScene = null;

        this.consoleLayout = null;
        this.summaryLayout = null;
        this.messageBox = null;

        int i;

        if ( this.aircrafts != null ) {
        
            // aircraftCount matches the array length that load gave aircrafts.
            for ( i = 0; i < this.aircraftCount; i++) {
            
                this.aircrafts[ i ].dispose();
            }

            this.aircrafts = null;
        }

        this.playerAircraft = null;

        // smokeModel is static, so clearing it affects every user of SmokeEmitter, not just this
        // scene.
        SmokeEmitter.smokeModel = null;

        // numberBuffer is only created near the end of load, hence the null check.
        if ( this.numberBuffer != null ) {
        
            this.numberBuffer.clear();
        }


        super.dispose();
    }

    /**
     * Set true as the last step of load; update, updateTimer, updatePlayerInput and onPadEvent
     * return without effect until then.
     */
    public boolean sceneReady;
    /**
     * The render target named "mainScene" in the layout; the level, light, cloud, gates, floating
     * labels and indicator are all put into it.
     */
    public RenderTarget mainScene;

    private GuiLayout messageBox;
    private GuiLayout summaryLayout;
    private GuiLayout consoleLayout;

    private SceneGroup scene;
    public Face basisFace;
    private Material basisMaterial;
    private Face cloudFace;
    private Material cloudMaterial;
    private Face horizonFace;

    public CollisionWorld collisionWorld;
    private CameraBase camera;
    private PlaneController selectedAircraft;
    private int aircraftCount;

    /**
     * 0 while racing. updateGateMaterials or a score that reaches zero sets it to 1, and each
     * phase-1 tick then increments it until the result message appears.
     */
    public int missionState;

    public SmokeTrail smokeTrail;

    private PlaneController[] aircrafts;
    private PlaneController playerAircraft;

    public int trailLeftColor;
    public int trailRightColor;

    /**
     * Starting speed handed to each aircraft's spawn, scaled by difficulty in load.
     */
    private float baseSpeed;
    /**
     * Number of faces in the level whose names contain "gate_"; also the length of gateGroups and
     * gatePositions.
     */
    public int gateCount;
    public float gateScale;
    /**
     * Subtracted from the player's score on every phase-0 tick.
     */
    private int scoreDecay;

    /**
     * Gate visuals and positions, both indexed in ascending order of the number in each gate's
     * name.
     */
    public SceneGroup[] gateGroups;
    public Vector3[] gatePositions;

    private SceneGroup gateIndicator;
    private Sound raceMusic;

    /**
     * Indexed 0 to 3 in the order gatemistake, gateok, gategood, gateexcellent, as loaded in load.
     */
    public Sound[] gateSounds = new Sound[ 4 ];

    public Sound[] collisionSounds = new Sound[ 3 ];
    public Sound landingSound;
    private Sound[] cheerSounds = new Sound[ 4 ];

    public Sound ouchSound;

    private Sound alarmSlowSound;
    private Sound alarmFastSound;

    /**
     * Index into cheerSounds, played when cheerDelay runs out; -1 after load.
     */
    public int cheerIndex;

    /**
     * While nonzero, tick keeps the player's firing flag on and counts it down by dt.
     */
    public float flashTimer;
    /**
     * Countdown in seconds kept by updateTimer; 0 means no cheer is pending.
     */
    public float cheerDelay;
    /**
     * On platform types 11 and 4, race music is prepared and started after a delay by update
     * instead of looping at once, and the score alarms are never played.
     */
    private boolean simpleAudio = (Platform.type == 11) ||
                                  (Platform.type == 4);
    private int skydomeCount;
    private Face[] skydomeFaces;
    /**
     * Read from settings, then divided in load by the basis rest axis, and used by update to turn
     * camera position into a texture offset.
     */
    private float basisUTile;
    private float basisVTile;
    private Material gateIndicatorMaterial;
    private Material activeGateMaterial;
    private Material nextGateMaterial;
    private Material passedGateMaterial;
    private GuiWidget timeLabel;
    private GuiWidget scoreLabel;
    private GuiWidget gateLabel;
    private GuiWidget fpsLabel;
    private GuiWidget messageLabel;
    /**
     * Fixed pool of three score labels, reused by spawnFloatingLabel.
     */
    private FloatingLabel[] floatingLabels = new FloatingLabel[ 3 ];

    /**
     * Stick values that build up while a direction is held, decay when released, and stay within
     * ±0.21991149.
     */
    private float aileronInput;
    private float rudderInput;
    private float elevatorInput;

    private boolean stateFlag;
    private TextBuffer fpsBuffer;
    /**
     * Alternates between 0 and 1 on every tick call, splitting work across two ticks.
     */
    private int phase;
    /**
     * Starts at 1. The camera button toggles it between 0 and 1 and passes it minus one (shots -1
     * and 0); after the mission it cycles 0 to 2 and is passed plus one (shots 1 to 3).
     */
    private int cameraMode;
    /**
     * Counts phase-1 ticks modulo 5 while the result message is shown.
     */
    private int tickCounter;
    private TextBuffer numberBuffer;
    private SubdivisionState thresholdCondition;
    private SubdivisionState tiltDetector;
    /**
     * Set by startRaceMusic and cleared by update once the delay since raceMusicStartTime has
     * passed.
     */
    private boolean raceMusicQueued;
    private float raceMusicStartTime;
    private float raceMusicDelay;

    /**
     * Scratch objects shared by load, the camera helpers and update; any method may overwrite
     * them.
     */
    private Matrix4 scratchMatrix;


    private Vector3 scratchVec;


    private Vector3 scratchVec2;

    private Quaternion scratchQuat;
    /**
     * Exponential average of frame time used instead of the raw dt in update.
     */
    private float smoothedDt;
    public App app;
    /**
     * Tilt offsets from the previous onAccelerometer call, used to tell whether the tilt is still
     * growing.
     */
    private int lastAccelX;

    private int lastAccelY;

    /**
     * Only allocates buffers and scratch objects and registers listeners; the scene itself is
     * built later by load.
     */
    public FlightScene(App app) {
      this.fpsBuffer = TextBuffer.create();
      this.scratchMatrix = new Matrix4();
      this.scratchVec = new Vector3();
      this.scratchVec2 = new Vector3();
      this.scratchQuat = new Quaternion();
      this.smoothedDt = 0.0F;
      this.app = app;
      this.pointerListener = this;
      this.keyListener = this;
    }

    /**
     * buttons 1 shows OK with focus on it, 2 shows Yes and No with focus on Yes, and 0 shows no
     * button and clears focus. The context string is kept in txtContext so onPadEvent can later
     * tell which question was answered.
     */
    public final void showMessage(String text, String context, int buttons) {

        GuiWidget yesButton;
        GuiWidget noButton;

        messageBox.getWidget("txtMessage").setText(text);
        messageBox.getWidget("txtContext").setText(context);

        GuiWidget okButton = messageBox.getWidget("btnOk");
        yesButton = messageBox.getWidget("btnYes");
        noButton = messageBox.getWidget("btnNo");

        // All three buttons are hidden first so none from an earlier message stays visible.
        okButton.visible = false;
        yesButton.visible = false;
        noButton.visible = false;

        if (buttons == 1) {

            okButton.cursor = 0;
            okButton.visible = true;
            messageBox.focus = okButton;
        } else if (buttons == 2) {

            yesButton.cursor = 0;
            noButton.cursor = 0;
            yesButton.visible = true;
            noButton.visible = true;
            messageBox.focus = yesButton;
        } else if (buttons == 0) {
            messageBox.focus = null;
        }
        messageBox.visible = true;
        // Relayout follows the visibility changes so the box fits the buttons now shown.
        messageBox.relayout();
    }


    public final void hideMessage() {

        if (messageBox != null) {
            messageBox.visible = false;
        }
    }

    /**
     * Returns the context passed to showMessage while the box is visible, otherwise null.
     */
    public final String getMessageContext() {

        if (messageBox.visible) {
            return messageBox.getWidget("txtContext").text().toString();
        }
        return null;
    }

    /**
     * Returns false both before load has found the message box and while it is hidden.
     */
    private boolean isMessageVisible() {

        if (messageBox != null && messageBox.visible) {
            return true;
        }

        return false;
    }

    /**
     * Quote, parenthesis, space and tab all count as delimiters, so readInt reads the first
     * integer past any of those characters around the value.
     */
    private static int parseColor(TextBuffer buffer) {

        buffer.setDelimiters(" \t\"()");
        return buffer.readInt();
    }

    /**
     * Builds the whole level for the scene name at levelIndex. The order matters: the layout must
     * be loaded before components are looked up, the level settings text before the env and scene
     * keys are read, and the gates and scene before the aircraft are placed and the camera is
     * aimed.
     */
    public final void load (int levelIndex) {

        // Only the player's plane is created; the aircraft loops below still work for larger
        // counts.
        this.aircraftCount = 1;

        GameSettings settings = new GameSettings();
        settings.loadFile("/gui/", "gsetting.properties");
        settings.getInt("graphicsQuality", "selected", 1);

        this.thresholdCondition = new ThresholdCondition();
        this.tiltDetector = new TiltDetector();

        // The setting is 1-based. Selection 2 gives difficulty 1: baseSpeed 12 × 1.3 = 15.6,
        // gateScale 6 − 2.5 = 3.5 and scoreDecay 40 + 20 = 60; selection 1 gives 12, 6 and 40.
        int difficulty = (settings.getInt("difficultyLevel", "selected", 1)) - 1;
        this.baseSpeed = 12.0F * (1.0F + (float)difficulty * 0.3F);
        this.gateScale = 6.0F - (float)difficulty * 2.5F;
        this.scoreDecay = 40 + difficulty * 20;

        settings.close();

        // Must run before the findComponent calls that follow.
        loadLayout("/gui/", "GameCanvas.properties");

        this.mainScene = (RenderTarget)findComponent("mainScene");
        this.messageBox = (GuiLayout)findComponent("sceneMessageBox");
        this.summaryLayout = (GuiLayout)findComponent("SceneSummary");

        if (Platform.touchScreen) {
        
            // Orientation 0 counts as right-handed here: the pad sits 5 scaled units above the
            // bottom edge instead of 35, and two of its buttons are spread 20 units further apart.
            boolean isRightHanded = (ScreenInfo.orientation == 0);

            Application.desktop.configurePad(0x808080, 0xff0000, 0, DeviceMetrics.scale(25), 0xffdf);

            VirtualTPad tpad = Application.desktop.getTPad();
            // The pad stays disabled while loading and is enabled again at the end of load.
            tpad.setEnabled(false);

            tpad.posY = this.screenHeight - tpad.height - DeviceMetrics.scale(isRightHanded? 5 : 35);

            if (isRightHanded) {
            
                tpad.buttons(2).posX -= DeviceMetrics.scale(20);
                tpad.buttons(4).posX += DeviceMetrics.scale(20);
            }

            if (this.app.isNokiaS605th) {
            
                tpad.setMode(0);
            }

            // Without a hardware keypad, the pad's events come to onPadEvent and PadRenderer gets
            // the icon images used by drawPad.
            if (!DeviceMetrics.hasKeypad) {
            
                tpad.listener = this;
                PadRenderer.setIcons(
                    this.imageLoader.load("/TPad/", "iconFolded.png", true),
                    this.imageLoader.load("/TPad/", "iconExpanded.png", true),
                    this.imageLoader.load("/TPad/", "hintBox.png", true),
                    this.imageLoader.load("/TPad/", "buttonLeft.png", true),
                    this.imageLoader.load("/TPad/", "buttonRight.png", true),
                    this.imageLoader.load("/TPad/", "buttonUp.png", true),
                    this.imageLoader.load("/TPad/", "buttonDown.png", true),
                    this.imageLoader.load("/TPad/", "buttonEnter.png", true));
            }
        }

        // Progress rises from 30 to 100 across the loading stages.
        showProgress(Application.getTextFromLT("LOAD", "Set up 3D scene ..."), 30);

        String baseName = this.app.sceneNames[levelIndex];
        // For a base name B, files come from "/scenes/B/": the model B.3DS and the settings text
        // B.txt.
        String scenePath = new StringBuffer().append("/scenes/").append(baseName).append("/").toString();

        this.scene = this.sceneLoader.load(scenePath, new StringBuffer().append(baseName).append(".3DS").toString(), 500.0F, this.imageLoader, "basis", null);

        this.scene.mode = 0;
        this.scene.priority = 1.0F;

        int materialCount;
        int i;
        Material material;
        ObjectList sceneMaterials = this.scene.materials;

        // Every texture and alpha texture used by the level's materials gets tag 1.
        for ( materialCount = sceneMaterials.size, i = 0;
              i < materialCount; i++) {
        
            material = (Material)sceneMaterials.get( i );

            if (material.texture != null) {
            
                material.texture.tag = 1;
            }

            if (material.alphaTexture != null) {
            
                material.alphaTexture.tag = 1;
            }
        }

        Vector3 boundsMin = new Vector3();
        Vector3 boundsMax = new Vector3();

        // Bounds are taken over the "basis" object only.
        this.scene.computeBounds( boundsMin, boundsMax, "basis", null );

        // Lift the scene so that the lowest point of the basis sits at height zero
        this.scratchMatrix.setIdentity();
        // If the lowest basis point is at y = −3, the whole scene is moved up by 3.
        this.scratchMatrix.setTranslation( 0.0F, -boundsMin.y, 0.0F );
        this.scene.applyTransform( this.scratchMatrix );

        this.mainScene.put( "scene", this.scene );

        this.basisFace = this.scene.getObject("basis");
        this.horizonFace = this.scene.getObject("horizon");

        this.basisFace.tag = this;

        if (this.horizonFace != null) {
            this.horizonFace.tag = this;
        }

        this.scene.resetAlpha(255);
        this.scene.setEffect(this.tiltDetector);
        // The basis face gets the threshold condition and the whole scene the tilt effect; the
        // horizon and skydome faces get no condition.
        this.basisFace.condition = this.thresholdCondition;

        if (this.horizonFace != null) {
            this.horizonFace.condition = null;
        }

        // The env.* and scene.* keys below are read through getSettings() after this call.
        loadText(scenePath, new StringBuffer().append(baseName).append(".txt").toString() , false );

        GameSettings scene_config = getSettings();
        showProgress(Application.getTextFromLT("LOAD", "Set up environment ..."), 40);

        this.skydomeFaces = null;
        this.skydomeCount = 0;

        // A comma-separated list of object names. Each named face is hidden and blended, and
        // update keeps it centred under the camera.
        TextBuffer skydomeText = scene_config.getText("scene.skydomeObjects");

        if (skydomeText != null) {
        
            skydomeText.setDelimiters(" \t");

            TextBuffer[] skydomeNames = TextUtil.split(skydomeText, ',');

            this.skydomeCount = skydomeNames.length;

            if (this.skydomeCount != 0) {
            
                this.skydomeFaces = new Face[this.skydomeCount];

                for ( i = 0; i < this.skydomeCount; i++) {
                
                    skydomeNames[ i ].setDelimiters(" \t");
                    this.skydomeFaces[i] = this.scene.getObject(skydomeNames[i].toString());
                    this.skydomeFaces[i].tag = this;
                    if (this.skydomeFaces[i] == null) {
                        System.out.println ( new StringBuffer().append("Can not find skydome object: ").append(skydomeNames[i]).toString() );
                    }
                    this.skydomeFaces[i].visible = false;
                    this.skydomeFaces[i].material.blended = true;
                    this.skydomeFaces[i].material.blendMode = 1;
                    this.skydomeFaces[i].condition = null;
                    // Each split buffer is cleared once its name has been used.
                    skydomeNames[i].clear();
                }
            }
        }

        // Faces listed here are made unselectable, though they stay in the scene.
        TextBuffer invisibleText = scene_config.getText("scene.invisibleObjects");

        if (invisibleText != null) {
        
            invisibleText.setDelimiters(" \t");

            TextBuffer[] invisibleNames = TextUtil.split(invisibleText, ',');

            int invisibleCount = invisibleNames.length;

            if (invisibleCount != 0) {
            
                for (i = 0; i < invisibleCount; i++) {
                
                    Face invisibleFace;


                    invisibleNames[i].setDelimiters(" \t");
                    invisibleFace = this.scene.getObject(invisibleNames[i].toString());
                    if (invisibleFace == null) {
                        System.out.println ( new StringBuffer().append("Can not find invisible object: ").append(invisibleNames[i]).toString() );
                    }
                    invisibleFace.selectable = false;
                    invisibleNames[i].clear();
                }
            }
        }

        // This list is added to the collision ignore names further down.
        TextBuffer uncollidableText = scene_config.getText("scene.uncollidableObjects");

        if (uncollidableText != null) {
        
            uncollidableText.setDelimiters(" \t");
        }

        // The sky colour is both the background and the colour that horizon and cloud textures are
        // blended toward by tintFrame.
        int skyColor = parseColor(scene_config.getText("env.skyColor"));
        this.mainScene.backgroundColor = skyColor;
        this.mainScene.ambientColor = parseColor(scene_config.getText("env.ambientColor"));

        float sunHeight = scene_config.getFloat("env.sunHeight", 0.0F);
        // The light colour is the ambient colour blended with white at weight 128, and the light
        // direction falls more steeply as env.sunHeight grows.
        int lightColor = ColorUtil.blend(this.mainScene.ambientColor, 0xffffff, 128);
        
        this.mainScene.put("light", new Light(new Vector3(0.3F, -sunHeight, -0.2F), lightColor, lightColor));

        int fogColor = parseColor(scene_config.getText("env.fogColor"));

        // The fog density value depends on the graphics engine type.
        if (this.app.graphicsEngineType == 1) {
            this.basisFace.fogDensity = -65536.0F;
        } else {
            this.basisFace.fogDensity = -0.01F;
        }

        this.basisMaterial = this.basisFace.material;
        this.basisMaterial.blended = true;
        this.basisMaterial.blendMode = 1;
        this.basisUTile = scene_config.getFloat("scene.basisUTile", 0.0F);
        this.basisVTile = scene_config.getFloat("scene.basisVTile", 0.0F);

        // The horizon gets the fog colour and a shared alpha mask. On engine types 0 and below,
        // the mask becomes the texture itself and is tinted from fog colour to sky colour, because
        // that path uses an opaque texture.
        if (this.horizonFace != null) {
            this.horizonFace.visible = false;

            Material horizonMaterial = this.horizonFace.material;

            horizonMaterial.color = fogColor;
            horizonMaterial.alphaTexture = this.imageLoader.load("/scenes/common/", "horzalf.gif", true);
            horizonMaterial.blended = true;
            horizonMaterial.blendMode = 1;
            this.horizonFace.cullDistance = 500.0F;

            if (this.app.graphicsEngineType <= 0) {
                horizonMaterial.texture = horizonMaterial.alphaTexture;
                horizonMaterial.alphaTexture = null;
                tintFrame(horizonMaterial.texture.image, fogColor, skyColor);
            }
        }

        // Clouds are optional. When env.hasCloud is false, cloudFace stays null and update skips
        // it.
        boolean hasCloud = scene_config.getBoolean("env.hasCloud", false);

        if (hasCloud) {
        
            SceneGroup group;


            group = this.sceneLoader.load("/scenes/common/", "cloud.3DS", this.scene.scale + 50.0F, this.imageLoader);
            this.mainScene.put("cloud", group);

            // The cloud group is raised 150 units above the level.
            this.scratchMatrix.setTranslation(0.0F, 150.0F, 0.0F);
            group.transform.set(this.scratchMatrix);
            group.mode = 0;

            this.cloudFace = group.getObject("cloud");
            this.cloudFace.visible = false;
            this.cloudFace.tag = this;
            this.cloudMaterial = this.cloudFace.material;
            this.cloudMaterial.alphaTexture = this.imageLoader.load("/scenes/common/", "cloudalf.jpg", true);

            TextBuffer cloudColorText = scene_config.getText("env.cloudColor");

            int cloudColor = 0xffffff;

            // White is used unless env.cloudColor is present.
            if (cloudColorText != null) {
                cloudColor = parseColor(cloudColorText);
            }

            this.cloudMaterial.color = cloudColor;
            this.cloudMaterial.blended = true;
            this.cloudFace.cullDistance = 450.0F;

            if (this.app.graphicsEngineType <= 0) {
            
                this.cloudMaterial.texture = this.cloudMaterial.alphaTexture;
                this.cloudMaterial.alphaTexture = null;
                tintFrame(this.cloudMaterial.texture.image, cloudColor, skyColor);
            }
        } else {
            this.cloudFace = null;
        }

        // The software renderer draws in list order, so background objects go first
        if (this.app.graphicsEngineType <= 0) {
        
            ObjectList objects = this.scene.objects;

            // Each face is removed and then inserted at index 0, so the horizon ends up before the
            // basis. The cloud group goes first among the root groups.
            objects.remove(this.basisFace);
            objects.insert(0, this.basisFace);

            if (this.horizonFace != null) {
            
                objects.remove(this.horizonFace);
                objects.insert(0, this.horizonFace);
            }

            if (this.cloudFace != null) {
            
                ObjectList rootObjects = this.mainScene.groups;

                rootObjects.remove(this.cloudFace.group);
                rootObjects.insert(0, this.cloudFace.group);
            }
        }

        this.scene.enable();

        // After this, each tile value is a factor per world unit, which update multiplies by the
        // camera position.
        this.basisUTile /= this.basisFace.restAxis.x;
        this.basisVTile /= this.basisFace.restAxis.z;

        showProgress(Application.getTextFromLT("LOAD", "Set up environment ..."), 50);

        this.gateCount = 0;
        // When the level has a "gate" material, it is used for the current gate (yellow), with
        // copies for the next gate (grey) and passed gates (orange); the copies share everything
        // but the colour.
        this.activeGateMaterial = this.scene.getMaterial("gate");

        if (this.activeGateMaterial != null) {
        
            this.activeGateMaterial.blendMode = 1;
            this.activeGateMaterial.blended = true;
            this.activeGateMaterial.animated = false;
            this.activeGateMaterial.alphaTexture = this.imageLoader.load("/scenes/common/", "gate.gif", true);
            this.activeGateMaterial.color = 0xffff00;
            this.nextGateMaterial = this.activeGateMaterial.copy();
            this.nextGateMaterial.color = ColorUtil.rgb(160, 160, 160);
            this.passedGateMaterial = this.activeGateMaterial.copy();
            this.passedGateMaterial.color = ColorUtil.rgb(255, 100, 0);
        }

        // Holds at most 100 gate faces.
        Face[] gateFaces = new Face[100];
        ObjectList allObjects = this.scene.objects;

        for (i = 0, materialCount = allObjects.size; i < materialCount; i++) {
        
            Face face = (Face) allObjects.get(i);
            TextBuffer faceName = face.name;

            // The name only has to contain "gate_", but the number is read from position 5 on. For
            // a face named "gate_12" the tag becomes 12.
            if (faceName.indexOf("gate_") == -1) {
            
                continue;
            }

            TextBuffer indexText = faceName.substring(5);

            face.tag = new Integer(indexText.parseInt());
            indexText.clear();

            gateFaces[this.gateCount] = face;
            this.gateCount++;
        }

        if (this.gateCount == 0) {
            System.out.println ( "No gate found in this level!" );
        }

        // Order the gates by the number in their names
        for (i = 0; i < this.gateCount; i++) {
        
            // Exchange sort on the numeric tags: tags 3, 1, 2 end up as 1, 2, 3.
            for (int j = i + 1; j < this.gateCount; j++) {
            
                if (((Integer)gateFaces[i].tag).intValue() > ((Integer)gateFaces[j].tag).intValue()) {
                
                    Face temp = gateFaces[i];
                    gateFaces[i] = gateFaces[j];
                    gateFaces[j] = temp;
                }
            }
        }

        this.gateGroups = new SceneGroup[this.gateCount];
        this.gatePositions = new Vector3[this.gateCount];


        // Each gate keeps its rest position and its source face is removed from the level.
        // gate.3DS is loaded once for the first gate, and later gates are copies of the previous
        // group.
        for (i = 0; i < this.gateCount; i++) {
        
            SceneGroup gateGroup;

            this.gatePositions[i] = new Vector3();
            this.gatePositions[i].set( (Tuple3Base) gateFaces[ i ].restPosition );
            this.scene.removeObject(gateFaces[i].name.toString());

            if (i == 0) {
            
                gateGroup = this.sceneLoader.load("scenes/common/", "gate.3DS", this.gateScale, this.imageLoader);
                gateGroup.enable();
                gateGroup.setLevel(this.app.graphicsEngineType);

                if (this.app.graphicsEngineType > 0) {
                    gateGroup.tick();
                }
            } else {
                gateGroup = this.gateGroups[i - 1].copy();
            }

            // Each gate group is disabled, moved to its gate position and tagged with itself.
            // Whether it is shown is decided by updateGateMaterials.
            gateGroup.setEnabled(false);
            gateGroup.transform.setTranslationFrom(this.gatePositions[i]);
            gateGroup.state = 2;
            gateGroup.tag = gateGroup;
            this.mainScene.put("gate", gateGroup);
            this.gateGroups[i] = gateGroup;
        }

        showProgress(Application.getTextFromLT("LOAD", "Analyize terrain ..."), 60);

        // A space-separated list of face names the collision world skips: basis, cloud and
        // horizon, plus the uncollidable and skydome lists with their commas turned into spaces.
        String ignoredFaces = "basis cloud horizon";

        if (uncollidableText != null && uncollidableText.length() != 0) {
        
            uncollidableText.replace(',', ' ');
            ignoredFaces = new StringBuffer().append(ignoredFaces).append(" ").toString();
            ignoredFaces = new StringBuffer().append(ignoredFaces).append(uncollidableText).toString();
            uncollidableText.clear();
        }

        if (skydomeText != null && skydomeText.length() != 0) {
        
            skydomeText.replace(',', ' ');
            ignoredFaces = new StringBuffer().append(ignoredFaces).append(" ").toString();
            ignoredFaces = new StringBuffer().append(ignoredFaces).append(skydomeText).toString();
            skydomeText.clear();
        }

        this.collisionWorld = new CollisionWorld(this.mainScene.findObject("scene"), false, 40, 1, 40, null, ignoredFaces);
        // On engine types above 0, the scene is ticked once and then materials are applied by the
        // renderer-specific helper for type 1 or 2.
        this.scene.setLevel(this.app.graphicsEngineType);

        if (this.app.graphicsEngineType > 0) {
            this.scene.tick();

            if (this.app.graphicsEngineType == 1) {
                RenderHelper.applyMaterials(this.scene);
            } else if (this.app.graphicsEngineType == 2) {
                GlUtil.applyMaterials(this.scene);
            }
        }

        showProgress(Application.getTextFromLT("LOAD", "Set up game console ..."), 70);

        // The console is pinned to the bottom of the screen.
        this.consoleLayout = (GuiLayout)this.findComponent("console");
        this.consoleLayout.y = this.screenHeight - this.consoleLayout.height;
        this.timeLabel = this.consoleLayout.getWidget("sptTime");
        this.messageLabel = this.consoleLayout.getWidget("sptMessage");
        this.scoreLabel = this.consoleLayout.getWidget("sptScore");
        this.gateLabel = this.consoleLayout.getWidget("sptGate");
        this.fpsLabel = this.consoleLayout.getWidget("fpsDisplay");
        this.fpsLabel.visible = false;

        float sceneScale = this.mainScene.findObject("scene").scale;

        // The radar widget and scene scale go to the smoke trail; each aircraft is added to it
        // below.
        this.smokeTrail = new SmokeTrail( this.consoleLayout, this.consoleLayout.getWidget( "sptRadar" ), sceneScale );
        this.scoreLabel = this.consoleLayout.getWidget("sptScore");

        // The three labels' billboards go into the render target under the name "flyable".
        for (i = 0; i < 3; i++) {
        
            this.floatingLabels[i] = new FloatingLabel(this);
            this.mainScene.put("flyable", this.floatingLabels[i].billboard);
        }

        this.gateIndicator = this.mainScene.findObject("gateindicator");
        this.gateIndicator.visible = false;
        this.gateIndicatorMaterial = this.gateIndicator.getObject("body").material;


        materialCount = this.gateIndicator.objects.size;

        ObjectList rootObjects = this.gateIndicator.objects;

        // The indicator is shrunk to a tenth of its size.
        this.scratchMatrix.setIdentity();
        this.scratchMatrix.setScale(0.1F, 0.1F, 0.1F);

        // With a hardware engine the scale is set on each face transform; otherwise it is applied
        // to the geometry, and the group is moved to the end of the root list so it comes after
        // everything else.
        if (this.app.graphicsEngineType > 0) {
        
            for (i = 0; i < materialCount; i++) {
            
                Face indicatorFace = (Face) rootObjects.get( i );
                indicatorFace.transform.set(this.scratchMatrix);
            }
        } else {
        
            this.gateIndicator.applyTransform(this.scratchMatrix);

            ObjectList worldObjects = this.mainScene.groups;
            worldObjects.remove(this.gateIndicator);
            worldObjects.add(this.gateIndicator);
        }

        showProgress(Application.getTextFromLT("LOAD", "Set up aircraft ..."), 80);

        GameSettings cfg = getSettings();

        // Trail colours use the same integer parsing as the env colours.
        this.trailLeftColor = parseColor(cfg.getText("scene.trailLeftColor"));
        this.trailRightColor = parseColor(cfg.getText("scene.trailRightColor"));
        Matrix4 transform = new Matrix4();
        // 1 when there are at least two gates, otherwise 0.
        int gateIndex = ( 0 >= this.gateCount - 1) ? 0 : 1;

        // Start behind the first gate, facing along the direction to the next one
        this.scratchVec.set(0.0F, 0.0F, 1.0F);
        // The direction between the first two gates, flattened to the horizontal and normalised,
        // sets the start rotation; the start point lies 144 units along it from the first gate.
        this.scratchVec2.setFromTo(this.gatePositions[gateIndex], this.gatePositions[0]);
        this.scratchVec2.y = 0.0F;
        this.scratchVec2.normalize();
        Quaternion.setFromTo(this.scratchQuat, this.scratchVec, this.scratchVec2);
        transform.setRotation(this.scratchQuat);
        this.scratchVec.set((Tuple3Base) this.gatePositions[0]);
        this.scratchVec.addScaled(this.scratchVec2, -144.0F);
        transform.setTranslationFrom(this.scratchVec);

        this.aircrafts = new PlaneController[this.aircraftCount];

        for (i = 0; i < this.aircraftCount; i++) {
        
            boolean isPlayer = (i == 0);
            // PlaneController types are assigned cyclically, starting from the player's choice.
            int aircraftType = (this.app.aircraftSelected + i) % this.app.aircraftNum;

            // Odd-numbered aircraft shift 2 units sideways, and each index adds 1 up and 5 back,
            // plus a random ±12 in x and z. The point is expressed in the start frame and then
            // becomes the new translation.
            float offsetX = 0.0F + (float)(i & 1) * 2.0F;

            this.scratchVec.set(offsetX, (float)i, (float)i * 5.0F);
            this.scratchVec2.set(MathUtil.random(-12.0F, 12.0F), 0.0F, MathUtil.random(-12.0F, 12.0F));
            this.scratchVec.add(this.scratchVec2);
            transform.transformPoint(this.scratchVec);
            transform.setTranslationFrom(this.scratchVec);

            this.aircrafts[i] = new PlaneController(this.app.aircraftNames[aircraftType], this, isPlayer);

            PlaneController aircraft = this.aircrafts[i];

            this.smokeTrail.addParticle(aircraft);
            // The aircraft gets baseSpeed and the start transform; previousPosition is then
            // matched to position so its first update starts from rest.
            aircraft.spawn(this.baseSpeed, transform, 300.0F);
            aircraft.previousPosition.set((Tuple3Base) aircraft.position);
            // Only the player starts with flying false, which is the state updatePlayerInput
            // requires before it applies stick input.
            aircraft.flying = !isPlayer;
            aircraft.model.enable();
            aircraft.updateControlSurfaces();
        }

        this.playerAircraft = this.aircrafts[0];

        showProgress(Application.getTextFromLT("LOAD", "Init graphics engine ..."), 90);

        // The renderer is chosen before the camera is taken from the render target.
        this.mainScene.setRenderer(this.app.graphicsEngineType);

        this.camera = this.mainScene.camera;
        // The setPerspective call sets the camera's projection before setCamera chooses the shot.
        this.camera.setPerspective(46.8F, 1.0F, 1000.0F);

        // Starts on shot 0, aims ahead of the player and shows the first gates; camera and gates
        // must exist before these calls.
        setCamera(0, this.playerAircraft);
        followAircraft();
        updateGateMaterials();

        String[] gateSoundNames = {
            "gatemistake",
            "gateok",
            "gategood",
            "gateexcellent"
        };

        for (i = 0; i < 4; i++) {
            this.gateSounds[i] = loadSound(gateSoundNames[i]);
        }

        this.cheerSounds[0] = loadSound("boo");
        this.cheerSounds[1] = loadSound("applause");
        this.cheerSounds[2] = loadSound("cheer");
        this.cheerSounds[3] = loadSound("wow");
        this.ouchSound = loadSound("ouch");
        this.alarmSlowSound = loadSound("alarmSlow");
        this.alarmFastSound = loadSound("alarmFast");
        this.landingSound = loadSound("landing");

        for (i = 0; i < 3; i++) {
            // Loads collision0, collision1 and collision2.
            this.collisionSounds[i] = loadSound(new StringBuffer().append( "collision" ).append(i).toString());
        }

        // Resets play time and all race state so a reloaded level starts clean.
        this.app.playTime = 0.0F;
        hideMessage();

        this.missionState = 0;
        this.flashTimer = 0.0F;
        this.cheerIndex = -1;
        this.cheerDelay = 0.0F;
        this.aileronInput = 0.0F;
        this.rudderInput = 0.0F;
        this.elevatorInput = 0.0F;
        this.cameraMode = 1;
        this.tickCounter = 0;
        this.phase = 0;
        this.stateFlag = false;
        this.numberBuffer = TextBuffer.create();
        this.consoleLayout.visible = true;
        updateHud();

        this.raceMusic = loadSound("racemusic");
        this.raceMusicQueued = false;

        // With simpleAudio, music is queued to begin once update sees 1.0 s of play time (0.5 plus
        // the 0.5 added by startRaceMusic); otherwise it loops at once.
        if (this.simpleAudio) {
            startRaceMusic( 0.5F );
        } else {
            Application.speaker.playLoop(this.raceMusic);
        }

        showProgress("", 100);
        VirtualTPad virtualTpad = Application.desktop.getTPad();

        if (virtualTpad != null) {
            virtualTpad.setEnabled(true);
        }

        // Nothing that checks sceneReady runs until every field above is set.
        this.sceneReady = true;
    }

    /**
     * Only affects simpleAudio platforms. The track is prepared now, and update starts it once
     * playTime exceeds the current time by delay + 0.5. Called with a cheer's duration, it
     * restarts music after the cheer.
     */
    public final void startRaceMusic(float delay) {
        if (this.simpleAudio) {
            this.raceMusic.prepare();
            this.raceMusicQueued = true;
            this.raceMusicStartTime = this.app.playTime;
            this.raceMusicDelay = delay + 0.5F;
        }
    }


    /**
     * Draws the touch pad over the render target using the icons set in load.
     */
    public final void drawPad( GraphicsContext graphics )
    {
        PadRenderer.drawControl( this.mainScene, graphics );
    }


    /**
     * Shot −1 hides the target's model and shows the dash widget; every other shot shows the model
     * and hides the dash. Shots −1, 0 and 1 pass a follow offset that depends on screen
     * orientation, shots 2 and 3 pass none, and only shot 1 makes this scene the camera's
     * listener. Any other value changes only selectedAircraft and visibility.
     */
    public final void setCamera(int shotType, PlaneController target) {

        this.selectedAircraft = target;

        boolean isExternalView = shotType == -1;

        Matrix4 targetTransform = target.orientation;

        target.model.visible = !isExternalView;
        this.consoleLayout.getWidget("sptDash").visible = isExternalView;

        Vector3 followOffset = new Vector3();

        if ( ScreenInfo.orientation != 0 )
            followOffset.set(0.0F, 0.5F, 0.0F);
        else {
            followOffset.set(0.0F, -0.8F, 0.0F);
        }

        switch ( shotType ) {
        
            case -1:
                this.camera.setShot(4, targetTransform, 0.0F, 0.0F, new Vector3(0.0F, 0.0F, 1.0F), followOffset);
                break;
            case 0:
                this.camera.setShot(5, targetTransform, 0.5F, 99.0F, new Vector3(0.0F, 0.5F, -0.5F), followOffset);
                break;
            case 1:
                this.camera.listener = this;
                this.camera.setShot(0, targetTransform, 50.0F, 95.0F, new Vector3(MathUtil.random(-0.1F, 0.1F), MathUtil.random(-0.1F, 0.1F), -1.0F), followOffset);
                break;
            case 2:
                this.camera.setShot(5, targetTransform, 5.0F, 20.0F, new Vector3(0.6F, -0.1F, 0.4F));
                break;
            case 3:
                this.camera.setShot(5, targetTransform, 12.0F, 20.0F, new Vector3(0.6F, 0.4F, -0.4F));
                break;
        }

        updateHud();
    }

    /**
     * Aims the camera 40 units ahead along the selected aircraft's local z axis, with up to 2.5
     * units of random jitter. setCamera must have chosen an aircraft first.
     */
    public final void followAircraft() {

        this.scratchVec.set(MathUtil.random(-2.5F, 2.5F), MathUtil.random(-2.5F, 2.5F), 40.0F);
        this.selectedAircraft.orientation.transformPoint(this.scratchVec);
        this.camera.setTarget(this.scratchVec);
    }

    /**
     * True when the eye is more than 1.1 times the camera distance from its look target; squares
     * are compared, so no square root is taken. Example: distance 50 gives a threshold of 55,
     * compared as 3025.
     */
    public final boolean isOutsideView() {

        this.scratchVec.setFromTo(this.camera.eye, this.camera.lookTarget);

        float outsideThreshold = this.camera.distance * 1.1F;

        if (this.scratchVec.lengthSquared() > outsideThreshold * outsideThreshold) {
            return true;
        }
        return false;
    }

    /**
     * FPS is rounded to one decimal: 23.46 becomes (int)(234.6 + 0.5) = 235, then 23.5, and at
     * most 8 characters are shown.
     */
    private void updateHud() {

        if (this.fpsLabel.visible) {
        
            this.fpsBuffer.setString("FPS:");

            this.fpsBuffer.appendFloat( (int)(this.frameTimer.getFps() * 10.0F + 0.5F) * 0.1F );
            this.fpsLabel.setText( this.fpsBuffer.slice(0, 8) );
        }

        this.consoleLayout.setEnabled( true );
    }

    /**
     * Score changes count only while racing (missionState 0) and when nonzero; each one adds to
     * the player's hitThreshold and shows a floating label.
     */
    public final void addScore(int scoreDelta, boolean isBonus) {

        if (scoreDelta != 0 && this.missionState == 0) {
        
            this.playerAircraft.hitThreshold += scoreDelta;
            spawnFloatingLabel(isBonus, scoreDelta, null);
        }
    }

    /**
     * A hidden label is used if there is one; otherwise the one with the largest elapsed time is
     * reused, or label 0 if none has a positive elapsed time. The label is offset differently in
     * camera mode 4, which setCamera uses for shot −1, and gets the player's speed only for a
     * bonus.
     */
    public final void spawnFloatingLabel(boolean hasBonus, int scoreDelta, String text) {

        Matrix4 playerTransform = this.playerAircraft.model.transform;
        FloatingLabel availableLabel = null;

        float bestElapsed = 0.0F;
        int bestIndex = 0;

        int i;

        // Use a hidden label, or else recycle the one shown the longest
        for (i = 0; i < 3; i++) {
        
            FloatingLabel candidate = this.floatingLabels[i];

            if (!candidate.billboard.visible) {
            
                availableLabel = candidate;
                break;
            }

            if (bestElapsed < candidate.elapsed) {
            
                bestElapsed = candidate.elapsed;
                bestIndex = i;
            }
        }

        if (availableLabel == null) {
            availableLabel = this.floatingLabels[bestIndex];
        }

        if (this.camera.getMode() == 4) {
            this.scratchVec.set(0.0F, -0.48000002F, 4.8F);
        } else {
            this.scratchVec.set(0.0F, 0.36F, 0.0F);
        }

        availableLabel.render(playerTransform, this.scratchVec, hasBonus ? this.playerAircraft.speed : 0.0F, scoreDelta, text);
    }

    /**
     * Gives the player's current gate the passed material and arms the player. Does nothing once
     * every gate is behind.
     */
    public final void markGateActive() {

        int gateIndex = this.playerAircraft.nextTargetIndex;

        if (gateIndex < this.gateCount) {
        
            Face gateFace = (Face) this.gateGroups[gateIndex].objects.get(0);

            gateFace.material = this.passedGateMaterial;
            this.playerAircraft.armed = true;
        }
    }

    /**
     * Hides every gate group; updateGateMaterials then shows up to two again.
     */
    private void clearGateFlags() {

        for (int i = 0; i < this.gateCount; i++) {
        
            SceneGroup gateGroup = this.gateGroups[i];

            gateGroup.visible = false;
        }
    }

    /**
     * Shows only the current gate, with the active material, and the one after it, with the
     * next-gate material. Once nextTargetIndex passes the last gate, it copies time, score, passed
     * and missed gates and collisions into app for the summary and sets missionState to 1.
     */
    public final void updateGateMaterials() {

        this.playerAircraft.armed = false;
        clearGateFlags();

        int gateIndex = this.playerAircraft.nextTargetIndex;

        if (gateIndex < this.gateCount) {
        
            SceneGroup activeGate = this.gateGroups[gateIndex];

            activeGate.visible = true;

            ((Face) activeGate.objects.get(0)).material = this.activeGateMaterial;

            if (gateIndex + 1 < this.gateCount) {
            
                SceneGroup nextGate = this.gateGroups[gateIndex + 1];

                nextGate.visible = true;

                ((Face) nextGate.objects.get(0)).material = this.nextGateMaterial;
            }
        } else {
        
            this.app.missionTime = this.app.playTime;
            this.app.missionScore = this.playerAircraft.hitThreshold;
            this.app.missionPassedGates = this.playerAircraft.hitCount;
            this.app.missionMissedGates = this.playerAircraft.missCount;
            this.app.missionCollisions = this.playerAircraft.speechCount;
            this.missionState = 1;
            this.playerAircraft.firing = true;
        }
    }

    public final void update(float dt) {

        if (!this.sceneReady) {
            return;
        }

        // Example: a smoothed 0.05 s and a raw 0.1 s give 0.05 × 0.8 + 0.1 × 0.2 = 0.06 s.
        this.smoothedDt = this.smoothedDt * 0.8F + dt * 0.2F;
        dt = this.smoothedDt;

        int i;

        // Aircraft are updated from last to first, so the player at index 0 moves last.
        for (i = this.aircraftCount - 1; i >= 0; i--) {
        
            this.aircrafts[i].update(dt);
        }

        for (i = 0; i < 3; i++) {
        
            FloatingLabel label = this.floatingLabels[i];

            if (label.billboard.visible) {
                label.update(dt);
            }
        }

        float elapsedTime = this.app.playTime;
        Matrix4 cameraTransform = this.camera.getTransform();

        if (this.playerAircraft.nextTargetIndex < this.gateCount && this.missionState == 0) {
        
            this.gateIndicator.visible = true;

            Matrix4 indicatorTransform = this.gateIndicator.transform;

            // Point the indicator at the next gate, placed just in front of the camera
            this.scratchVec.setFromTo(this.gatePositions[this.playerAircraft.nextTargetIndex], this.camera.lookTarget);

            // The indicator turns its +z axis toward the line from the next gate to the camera's
            // look target, sits 4.5 units ahead of the camera and 0.9 or 1.5 up depending on
            // orientation, and bobs ±0.4 along its own axis.
            float gateDistance = this.scratchVec.length();

            this.scratchVec.scale(1.0F / gateDistance);

            this.scratchVec2.set(0.0F, 0.0F, 1.0F);
            Quaternion.setFromTo(this.scratchQuat, this.scratchVec2, this.scratchVec);
            indicatorTransform.setRotation(this.scratchQuat);

            float indicatorOffsetY = ( ScreenInfo.orientation != 0)? 0.9F : 1.5F;

            this.scratchVec.set(0.0F, indicatorOffsetY, 4.5F);
            cameraTransform.transformPoint(this.scratchVec);

            this.scratchVec2.set(0.0F, 0.0F, MathUtil.sin(elapsedTime * 10.0F) * 0.4F);
            indicatorTransform.transformVector(this.scratchVec2);

            this.scratchVec.add(this.scratchVec2);
            indicatorTransform.setTranslationFrom(this.scratchVec);

            // Three quarters of the distance, capped at 255, shifts the colour from yellow to
            // blue: at distance 0 it is (255,255,0), at 100 it is (180,180,75), and at 340 or more
            // it is (0,0,255).
            int colorValue = ((int)gateDistance * 3) >> 2;

            if (colorValue > 255) {
                colorValue = 255;
            }

            this.gateIndicatorMaterial.color = ColorUtil.rgb(255 - colorValue, 255 - colorValue, colorValue);
        } else {
            this.gateIndicator.visible = false;
        }

        // Player input runs before the camera update, so the camera follows this frame's control
        // changes.
        updatePlayerInput(dt);

        this.camera.update(dt);

        // The look target never drops below height 8.
        if (this.camera.lookTarget.y < 8.0F) {
            this.camera.lookTarget.y = 8.0F;
        }

        Vector3 cameraLookTarget = this.camera.lookTarget;

        // Keep the ground and sky centered under the camera
        this.scratchVec.x = cameraLookTarget.x;
        this.scratchVec.y = 0.0F;
        this.scratchVec.z = cameraLookTarget.z;

        this.basisFace.transform.setTranslationFrom(this.scratchVec);

        if (this.horizonFace != null) {
            this.horizonFace.transform.setTranslationFrom(this.scratchVec);
        }

        if (this.cloudFace != null) {
            this.cloudFace.transform.setTranslationFrom(this.scratchVec);
        }

        for (i = 0; i < this.skydomeCount; i++) {
            this.skydomeFaces[i].transform.setTranslationFrom(this.scratchVec);
        }

        Material basisMat = this.basisMaterial;

        // Offsets are in 16.16 fixed point: with a tile factor of 0.01 and camera x 100, uOffset
        // is −1 and textureOffsetU is −65536. The u offset uses −x while v uses +z.
        float uOffset = -cameraLookTarget.x * this.basisUTile;
        float vOffset = cameraLookTarget.z * this.basisVTile;

        basisMat.textureOffsetU = (int)(uOffset * 65536.0F);
        basisMat.textureOffsetV = (int)(vOffset * 65536.0F);

        // Starts the queued race music once its delay has passed; a sound in state 1 is played
        // directly, and anything else is started as a loop.
        if (this.simpleAudio && this.raceMusicQueued) {
        
            if (this.app.playTime - this.raceMusicStartTime > this.raceMusicDelay) {
            
                if (this.raceMusic.state == 1) {
                
                    this.raceMusic.play();
                } else {
                    Application.speaker.playLoop( this.raceMusic );
                }

                this.raceMusicQueued = false;
            }
        }
    }

    /**
     * Reads and clears pendingInput, so a single key press counts for one frame only. inputFlags
     * bits 4, 8, 1 and 2 mean left, right, up and down while held. Input is ignored while the
     * player is flying or turning around.
     */
    private void updatePlayerInput(float dt) {

        if (this.sceneReady) {
        
            int key = this.pendingInput;
            this.pendingInput = 0;

            if (!this.playerAircraft.flying && !this.playerAircraft.turningAround) {
                int left = this.inputFlags & 4;
                int right = this.inputFlags & 8;
                int up = this.inputFlags & 1;
                int down = this.inputFlags & 2;

                // In the air, left and right drive the ailerons; on the ground they drive the
                // rudder at 0.16 per second instead of 0.4.
                if (!this.playerAircraft.touchingGround) {
                
                    if (left != 0) {
                        this.aileronInput += dt * 0.4F;
                    } else if (right != 0) {
                        this.aileronInput -= dt * 0.4F;
                    } else {
                    
                        if (key == Canvas.LEFT) {
                            // A single key press moves three times as far as one held frame.
                            this.aileronInput += dt * 0.4F * 3.0F;
                        } else if (key == Canvas.RIGHT) {
                            this.aileronInput -= dt * 0.4F * 3.0F;
                        } else {
                            // With no input the value decays by max(1 − 2·dt, 0) each frame: at dt
                            // 0.05 it keeps 90%, so 0.2 becomes 0.18, and any dt of 0.5 or more
                            // zeroes it.
                            this.aileronInput *= Math.max(1.0F - dt * 2.0F, 0.0F);
                        }
                    }

                    this.aileronInput = MathUtil.clamp(this.aileronInput, -0.21991149F, 0.21991149F);
                    this.playerAircraft.setAilerons(this.aileronInput);
                } else {
                
                    if (left != 0) {
                        this.rudderInput += dt * 0.16F;
                    } else if (right != 0) {
                        this.rudderInput -= dt * 0.16F;
                    } else {
                    
                        if (key == Canvas.LEFT) {
                            this.rudderInput += dt * 0.16F * 3.0F;
                        } else if (key == Canvas.RIGHT) {
                            this.rudderInput -= dt * 0.16F * 3.0F;
                        } else {
                            this.rudderInput *= Math.max(1.0F - dt * 2.0F, 0.0F);
                        }
                    }

                    this.rudderInput = MathUtil.clamp(this.rudderInput, -0.21991149F, 0.21991149F);
                    this.playerAircraft.steerRudder(this.rudderInput);
                }

                // The elevator uses up and down the same way in the air and on the ground.
                if (up != 0) {
                    this.elevatorInput += dt * 0.4F;
                } else if (down != 0) {
                    this.elevatorInput -= dt * 0.4F;
                } else {
                
                    if (key == Canvas.UP) {
                        this.elevatorInput += dt * 0.4F * 3.0F;
                    } else if (key == Canvas.DOWN) {
                        this.elevatorInput -= dt * 0.4F * 3.0F;
                    } else {
                        this.elevatorInput *= Math.max(1.0F - dt * 2.0F, 0.0F);
                    }
                }

                this.elevatorInput = MathUtil.clamp(this.elevatorInput, -0.21991149F, 0.21991149F);
                this.playerAircraft.setElevator(this.elevatorInput);
            }
        }
    }

    /**
     * Play time advances only after load. When a pending cheer's delay runs out, the cheer at
     * cheerIndex plays and race music is rescheduled after its duration; cheerIndex must then be 0
     * to 3.
     */
    public final void updateTimer(float dt) {

        if (!this.sceneReady) {
            return;
        }

        this.app.playTime += dt;

        if (this.cheerDelay != 0.0F) {
        
            this.cheerDelay -= dt;

            if (this.cheerDelay <= 0.0F) {
            
                startRaceMusic(this.cheerSounds[this.cheerIndex].getDuration());
                Application.speaker.play(this.cheerSounds[this.cheerIndex]);
                this.cheerDelay = 0.0F;
            }
        }
    }

    /**
     * Phase 0 refreshes the clock, applies score decay and updates the HUD; phase 1 handles
     * timeout, mission end and alarms. Each part therefore runs every second call. Unlike update,
     * this method does not check sceneReady.
     */
    public final void tick(float dt) {

        int gateIndex = this.playerAircraft.nextTargetIndex;
        int minutes;

        switch ( this.phase ) {
        
            case 0:
            
                if (this.missionState == 0) {
                
                    TextBuffer timeText = this.timeLabel.text();

                    // Whole minutes. Example: 75.4 s gives 1, then seconds gives 15, shown as "1:15".
                    minutes = (int)(this.app.playTime / 60.0F);

                    int seconds = (int)(this.app.playTime - (float)minutes * 60.0F);

                    timeText.setLength(0);

                    // Minutes are left out while zero, so 9.2 s shows as "09".
                    if (minutes != 0) {
                    
                        this.numberBuffer.setInt(minutes);
                        timeText.append(this.numberBuffer);
                        timeText.append(":");
                    }

                    if (seconds < 10) {
                        timeText.append("0");
                    }

                    this.numberBuffer.setInt(seconds);
                    timeText.append(this.numberBuffer);

                    // Example with decay 40: 100, then 60, 20, and then −20 clamped to 0, which
                    // ends the mission as lost.
                    this.playerAircraft.hitThreshold -= this.scoreDecay;

                    if (this.playerAircraft.hitThreshold < 0) {
                    
                        this.playerAircraft.hitThreshold = 0;
                        this.missionState = 1;
                    }

                    if (this.messageLabel.text().length() != 0) {
                    
                        // A non-empty message blinks by toggling its cursor between 0 and 1.
                        boolean showCursor = this.messageLabel.cursor == 1;

                        this.messageLabel.cursor = showCursor? 0 : 1;
                    }
                }

                TextBuffer scoreText = this.scoreLabel.text();
                scoreText.setInt(this.playerAircraft.hitThreshold);

                TextBuffer gateText = this.gateLabel.text();

                // Shown as current gate over missed gates, with the current gate capped at
                // gateCount: index 4, six gates and one miss give "5/1".
                gateText.setInt(Math.min(gateIndex + 1, this.gateCount));
                gateText.append("/");
                this.numberBuffer.setInt(this.playerAircraft.missCount);
                gateText.append(this.numberBuffer);
                updateHud();
                break;
            case 1:

                boolean isMessageShowing = isMessageVisible();

                // When the app reports missing scene resources, play stops after 120 s with the
                // TIME_OUT message, and play time is reset so this fires once.
                if (this.app.sceneResourcesMissing && this.app.playTime > 120.0F && !isMessageShowing) {
                
                    this.app.playTime = 0.0F;
                    Application.speaker.stopAll();
                    soundLoader.clear();

                    Sound timeoutSound = soundLoader.load("/sounds/", "transit.wav", true);

                    Application.speaker.play(timeoutSound);
                    this.acceptingInput = false;
                    showMessage("Trial times out,\n Thank you for playing.", "TIME_OUT", 1);
                    refreshDisplay();
                    return;
                }

                if (this.missionState != 0) {
                
                    // Set to 1 on mission end, it reaches 3 on the second phase-1 tick after that,
                    // so the result waits briefly unless the score is already zero.
                    this.missionState++;

                    boolean hasRemainingScore = this.playerAircraft.hitThreshold > 0;

                    if (this.missionState >= 3 || !hasRemainingScore) {
                    
                        if (!isMessageShowing) {
                        
                            clearGateFlags();
                            Application.speaker.stopAll();
                            soundLoader.clear();
                            this.cameraMode = 0;
                            this.playerAircraft.start();

                            // A positive score gives the won message with looping music; zero
                            // gives the lost message, stops input and ends the mission at once.
                            if (hasRemainingScore) {
                            
                                Sound winSound = soundLoader.load("/sounds/", "title.mid", true);
                                Application.speaker.playLoop(winSound);
                                showMessage("Congratulations! This Stage is Finished!", "MISSION_WON", 1);
                            } else {
                            
                                Sound loseSound = soundLoader.load("/sounds/", "fail.wav", true);
                                Application.speaker.play(loseSound);
                                this.acceptingInput = false;
                                showMessage("This Stage Failed!\n(Score = 0)", "MISSION_LOST", 1);
                                endMission();
                            }
                        } else {
                        
                            // While the result message is shown, cycle through the camera views
                            tickCounter++;
                            tickCounter %= 5;

                            if (tickCounter == 0) {
                            
                                // Every fifth phase-1 tick the camera moves on through shots 1, 2
                                // and 3, and the plane rolls on shot 1.
                                cameraMode++;
                                cameraMode %= 3;
                                setCamera( cameraMode + 1 , this.playerAircraft);

                                if (cameraMode + 1 == 1) {
                                    this.playerAircraft.rolling = true;
                                }
                            }
                        }
                    }
                } else {
                
                    if (this.flashTimer != 0.0F) {
                    
                        this.playerAircraft.firing = true;
                        this.flashTimer -= dt;

                        if (this.flashTimer <= 0.0F) {
                        
                            this.flashTimer = 0.0F;
                            this.playerAircraft.firing = false;
                        }
                    }

                    int score = this.playerAircraft.hitThreshold;

                    // At or below 500 the slow alarm loops, and at or below 250 the fast one; a
                    // sound is stopped only when its state is 2 and started only when it isn't, so
                    // switching levels never plays both.
                    if (score <= 500 && this.missionState == 0) {
                    
                        int warningLevel = score <= 250 ? 2 : 1;

                        if ( !this.simpleAudio) {
                        
                            if (warningLevel == 1) {
                            
                                if (this.alarmFastSound.state == 2) {
                                    Application.speaker.stop( this.alarmFastSound );
                                }

                                if (this.alarmSlowSound.state != 2) {
                                    Application.speaker.playLoop( this.alarmSlowSound );
                                }
                            } else {
                            
                                if (this.alarmSlowSound.state == 2) {
                                    Application.speaker.stop( this.alarmSlowSound );
                                }

                                if (this.alarmFastSound.state != 2) {
                                    Application.speaker.playLoop( this.alarmFastSound );
                                }
                            }
                        }

                        setMessageLabel("Low Score Level!");
                    } else {
                    
                        if (!this.simpleAudio) {
                        
                            if (this.alarmSlowSound.state == 2) {
                                Application.speaker.stop( this.alarmSlowSound );
                            }

                            if (this.alarmFastSound.state == 2) {
                                Application.speaker.stop( this.alarmFastSound );
                            }
                        }

                        setMessageLabel("");
                    }
                }
                break;
        }

        // Flips phase between 0 and 1.
        this.phase++;
        this.phase &= 1;

        // Blink the last gate
        if (gateIndex == this.gateCount - 1) {
            this.activeGateMaterial.color = (this.phase != 0) ? ColorUtil.rgb(0, 255, 128) : ColorUtil.rgb(255, 0, 128);
        }
    }

    /**
     * Offsets are measured from the accelerometer's stored values. A direction flag is set only
     * while the offset is beyond ±20 and still growing by more than 2 since the last call;
     * otherwise it is cleared. Example: stored x 0, readings 25 then 30 give dx 30 and a change of
     * 5, which sets the right flag; a second reading of 30 clears it.
     */
    public final void onAccelerometer(int accelX, int accelY) {

        Accelerometer accel = Application.accelerometer;
        int dx = accelX - accel.values[0];
        int dy = accelY - accel.values[1];
        int dxDelta = dx - this.lastAccelX;
        int dyDelta = dy - this.lastAccelY;

        if (dx > 20 && dxDelta > 2) {
            this.inputFlags |= 8;
        } else {
            this.inputFlags &= ~8;
        }

        if (dx < -20 && dxDelta < -2) {
            this.inputFlags |= 4;
        } else {
            this.inputFlags &= ~4;
        }

        if (dy > 20 && dyDelta > 2) {
            this.inputFlags |= 2;
        } else {
            this.inputFlags &= ~2;
        }

        if (dy < -20 && dyDelta < -2) {
            this.inputFlags |= 1;
        } else {
            this.inputFlags &= ~1;
        }

        this.lastAccelX = dx;
        this.lastAccelY = dy;
    }

    public final void onPadEvent(int eventType) {

        if (!this.sceneReady) {
            return;
        }

        // Only event type 1 is handled, and only when a widget has focus.
        if (eventType != 1) {
            return;
        }

        GuiWidget focusWidget = getFocusedWidget();

        if (focusWidget == null) {
            return;
        }

        TextBuffer widgetName = focusWidget.name;

        // An open message takes the event: it is hidden first, then the button and context pick
        // the result. Quit confirmed gives quitFlight(0), won 1, lost 2 and timeout 4. Quit
        // declined resumes sound and calls exitToMenu.
        if (isMessageVisible()) {
        
            String context = getMessageContext();
            hideMessage();

            // Message buttons match when the name contains the text; the other buttons below need
            // an exact name.
            if (widgetName.indexOf("btnYes") != -1) {
            
                if (context.equals("QUIT")) {
                    this.app.quitFlight(0);
                }
            } else if (widgetName.indexOf("btnNo") != -1) {
            
                if (context.equals("QUIT")) {
                
                    Application.speaker.resume();
                    exitToMenu();
                }
            } else if (widgetName.indexOf("btnOk") != -1) {
            
                if (context.equals("MISSION_WON")) {
                    this.app.quitFlight(1);
                } else if (context.equals("MISSION_LOST")) {
                    this.app.quitFlight(2);
                } else if (context.equals("TIME_OUT")) {
                    this.app.quitFlight(4);
                }
            }

            return;
        }

        if (widgetName.equalsText("cameraButton")) {
        
            // Starting from 1 after load, the first press gives cameraMode 0 and shot −1, and the
            // next gives 1 and shot 0.
            this.cameraMode++;
            this.cameraMode %= 2;
            setCamera( this.cameraMode - 1 , this.playerAircraft);
        } else if (widgetName.equalsText("pegtopButton")) {
        
            Accelerometer accel = Application.accelerometer;

            accel.enabled = !accel.enabled;

            // Turning the accelerometer off clears all direction flags so no tilt stays held.
            if (!accel.enabled) {
                this.inputFlags = 0;
            }
        } else if (widgetName.equalsText("exitButton")) {
        
            // Quitting can be asked only while racing and with no message shown; sound pauses and
            // input stops until the answer.
            if (this.missionState == 0 && !isMessageVisible()) {
            
                Application.speaker.pause();
                this.acceptingInput = false;
                showMessage(Application.getTextFromLT("QUIT_NOW", "Quit Now ?"), "QUIT", 2);
                refreshDisplay();
            }
        } else if (widgetName.equalsText("btnCloseSummary")) {
        
            // Closing the summary stops sound and saves the record before leaving with code 0.
            Application.speaker.stopAll();
            this.app.saveCombatRecord();
            this.app.quitFlight(0);
        }
    }

    private void setMessageLabel(String message) {

        // The label is shown only for a non-null, non-empty message.
        this.messageLabel.visible = message != null && message.length() != 0;
        this.messageLabel.setText(message);
    }

  public final void showSummary() {

        // The flight no longer plays on under its summary: it is only painted and takes pad events
        endMission();
        this.mainScene.enabled  = false;
        this.consoleLayout.visible = false;
        this.summaryLayout.visible = true;

        this.numberBuffer.setInt(this.app.missionScore);
        this.summaryLayout.getWidget("txtScoreValue").setText(this.numberBuffer);
        this.numberBuffer.setInt(this.app.missionPassedGates);
        this.summaryLayout.getWidget("txtPassedValue").setText(this.numberBuffer);

        this.numberBuffer.setInt(this.app.missionMissedGates);
        this.summaryLayout.getWidget("txtMissedValue").setText(this.numberBuffer);
        this.numberBuffer.setInt(this.app.missionCollisions);
        this.summaryLayout.getWidget("txtCollisionsValue").setText(this.numberBuffer);

        TextBuffer timeText = this.summaryLayout.getWidget("txtTimeValue").text();
        // Unlike the HUD clock, minutes are always written here: 75.4 s gives "1:15" and 9 s gives
        // "0:09".
        int minutes = (int)(this.app.missionTime / 60.0F);
        int seconds = (int)(this.app.missionTime - (float)minutes * 60.0F);

        timeText.setLength(0);
        this.numberBuffer.setInt( minutes );
        timeText.append(this.numberBuffer);
        timeText.append(":");

        if (seconds < 10) {
            timeText.append("0");
        }

        this.numberBuffer.setInt( seconds );
        timeText.append(this.numberBuffer);
        String[][] summaryWidgets = {
            {"txtTime", "txtTimeValue", "txtL1"},
            {"txtPassed", "txtPassedValue", "txtL2"},
            {"txtMissed", "txtMissedValue", "txtL3"},
            {"txtCollisions", "txtCollisionsValue", "txtL4"},
            {"txtScore", "txtScoreValue", "txtL5"},
            {"btnCloseSummary", null, null}
        };
        
        // Reveal the summary one row at a time
        for (int row = 0; row < summaryWidgets.length; row++) {
            // Repaints and then sleeps 800 ms before each of the six rows appears, so this call
            // blocks about 4.8 s; null entries, as in the close-button row, are skipped.
            refreshDisplay();
            Application.sleep( 800L );

            for (int col = 0; col < summaryWidgets[row].length; col++) {
                if (summaryWidgets[row][col] == null) {
                    continue;
                }

                summaryLayout.getWidget( summaryWidgets[row][col] ).visible = true;
            }
        }

        refreshDisplay();
    }

    // Rebuilds each pixel as an opaque blend of the two colors, weighted by its low byte
    private static void tintFrame(FrameOutput frameOutput, int baseColor, int tintColor) {

        // Walks count pixels from offset in the frame's pixel array, overwriting each one in place
        // and setting its alpha to 0xff.
        int pixelIndex = frameOutput.offset;
        int count = frameOutput.count;
        int[] pixels = frameOutput.pixels;

        for (int i = 0; i < count; i++) {

            int alpha = pixels[pixelIndex] & 0xff;

            pixels[pixelIndex] = 0xff000000 | ColorUtil.blend(baseColor, tintColor, alpha);

            pixelIndex++;
        }
    }
}
