package com.dorrenix.minifc.miniawt;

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

    /** Starts the program proper once the desktop is shown. */
    protected abstract void start();

    protected void startApp() { }
    protected void pauseApp() { }
    protected void destroyApp(boolean unconditional) { }

    public static void sleep(long ms) { }
    public static void exit() { }
    public static void gc() { }
    /** The localized text for key, or text when there is none. */
    public static String getTextFromLT(String key, String text) { return text; }
    /** Reports an error the program cannot go on from. */
    public static void throwException(String message) { }
    /** The launch arguments, or null. */
    public static String getCommandLineArguments() { return null; }
    /** Starts the program again with the given arguments. */
    public static void restart(String arguments) { }
}
