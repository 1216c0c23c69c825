package com.dorrenix.minifc.miniawt;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;

import unnamed.Accelerometer;
import unnamed.SoundEffects;

/**
 * The MIDlet base: sets up the desktop, the speaker and the accelerometer, and holds what every
 * screen shares.
 */
public abstract class Application extends MIDlet {
    public static Application instance;
    public static Desktop desktop;
    public static SoundEffects speaker;
    public static Accelerometer accelerometer;
    public static int width, height;
    /** The arguments of the last restart; CLDC cannot set a system property. */
    private static String restartArguments;
    private boolean started;

    /** Starts the program proper once the desktop is shown. */
    protected abstract void start();

    /**
     * Runs again when the phone resumes the MIDlet after a pause. Only the sound resumes then; the
     * desktop and the devices are made on the first call only.
     */
    protected void startApp() {
        if (started) {
            speaker.resume();
            return;
        }
        started = true;
        instance = this;
        // A fresh start reads the launch arguments, not those of an earlier restart.
        restartArguments = null;
        Desktop d = new Desktop();
        d.setFullScreenMode(true);
        Display.getDisplay(this).setCurrent(d);
        desktop = d;
        // Read after full-screen mode is set and the canvas is shown, so these give the whole
        // screen.
        width = d.getWidth();
        height = d.getHeight();
        Platform.type = platformType(System.getProperty("microedition.platform"));
        Platform.touchScreen = d.hasPointerEvents();
        // The S60 5th edition phones are touch-only
        DeviceMetrics.hasKeypad = !(Platform.touchScreen && Platform.type == 11);
        // A square screen counts as portrait.
        ScreenInfo.orientation = height >= width ? 0 : 1;
        speaker = new SoundEffects();
        accelerometer = new Accelerometer();
        Viewport.fillsScreen = true;
        Viewport.offsetX = 0;
        Viewport.offsetY = 0;
        Viewport.width = width;
        Viewport.height = height;
        start();
    }

    /** 11 for Nokia S60 5th edition, else 0. */
    private static int platformType(String platform) {
        if (platform == null) {
            return 0;
        }
        // A name matches anywhere in the platform string, so a model or version suffix still
        // matches.
        String[] s605th = { "S60 5th", "platform_version=5.0", "Nokia5800", "Nokia5530", "Nokia5230", "NokiaN97", "NokiaX6" };
        for (int i = 0; i < s605th.length; i++) {
            if (platform.indexOf(s605th[i]) >= 0) {
                return 11;
            }
        }
        return 0;
    }

    protected void pauseApp() {
        speaker.pause();
    }

    protected void destroyApp(boolean unconditional) {
        desktop.running = false;
        speaker.stopAll();
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // A short nap cut shorter does no harm
        }
    }

    public static void exit() {
        // destroyApp runs first because the MIDlet is not asked to clean up after notifyDestroyed.
        instance.destroyApp(true);
        instance.notifyDestroyed();
    }

    public static void gc() {
        System.gc();
    }

    /** The localized text for key, or text when there is none. */
    public static String getTextFromLT(String key, String text) { return text; }

    /** Reports an error the program cannot go on from. */
    public static void throwException(String message) {
        System.err.println(message);
        Alert alert = new Alert("Error", message, null, AlertType.ERROR);
        // The alert stays up until the user dismisses it.
        alert.setTimeout(Alert.FOREVER);
        Display.getDisplay(instance).setCurrent(alert);
    }

    /** The launch arguments, or null. */
    public static String getCommandLineArguments() {
        // Arguments of a restart come first, then the descriptor's Command-Line attribute, then
        // the system property.
        if (restartArguments != null) {
            return restartArguments;
        }
        String arguments = instance.getAppProperty("Command-Line");
        return arguments != null ? arguments : System.getProperty("command.line");
    }

    /** Starts the program again with the given arguments. */
    public static void restart(String arguments) {
        // Stopping the loop lets the desktop start a new loop thread for the restarted program.
        desktop.running = false;
        speaker.stopAll();
        restartArguments = arguments;
        instance.start();
    }
}
