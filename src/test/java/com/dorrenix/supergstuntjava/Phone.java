package com.dorrenix.supergstuntjava;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import javax.microedition.lcdui.Canvas;

import org.microemu.app.Common;
import org.microemu.app.Headless;
import org.microemu.app.util.DeviceEntry;
import org.microemu.device.j2se.J2SEDevice;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;

import unnamed.Scene;

/**
 * Test helper: brings MicroEmulator's device up without a window (240x320, RMS in memory), as its
 * org.microemu.app.Headless does, and starts the App MIDlet on it with the system class loader, so
 * that a test sees the program's own statics.
 */
public final class Phone {
    /**
     * One emulator for the whole JVM; being static, its in-memory RMS outlives each test.
     */
    private static Common emulator;
    private static boolean withMidlet;

    /** The device alone, for tests that need lcdui and RMS but not the App. */
    public static synchronized void device() {
        // Once any emulator exists, it is kept, with or without the App.
        if (emulator == null) {
            init(false);
        }
    }

    /** Starts the App with the given launch arguments and waits for its first scene. */
    public static synchronized App start(String commandLine) {
        // System.setProperty throws on a null value, so null becomes an empty string.
        System.setProperty("command.line", commandLine == null ? "" : commandLine);
        // The old desktop is kept so the wait can tell when the restarted App has made a new one.
        final Desktop last = Application.desktop;
        // An emulator built by device() has no App class in its arguments, so it is built anew.
        if (emulator == null || !withMidlet) {
            init(true);
        } else {
            // The same emulator, so RMS keeps what the last run saved
            emulator.initMIDlet(true);
        }
        waitFor(new Condition() {
            public boolean met() {
                return Application.desktop != last && Application.desktop.scene != null;
            }
        }, 10000);
        return (App) Application.instance;
    }

    /** The scene the desktop shows now. */
    public static Scene scene() {
        return Application.desktop.scene;
    }

    /** Presses and releases the key of a game action (Canvas.UP, FIRE, ...). */
    public static void press(int gameAction) {
        int code = Application.desktop.getKeyCode(gameAction);
        Application.desktop.keyPressed(code);
        Application.desktop.keyReleased(code);
    }

    /** Moves the focus down to the widget of the current screen. */
    public static void focus(String name) {
        // Gives up after 20 DOWN presses so that a missing widget cannot loop forever.
        for (int i = 0; !scene().getFocusedWidget().name.equalsText(name); i++) {
            if (i == 20) {
                throw new AssertionError("no way to " + name);
            }
            press(Canvas.DOWN);
        }
    }

    /** Moves the focus to the widget and presses it times times. */
    public static void pressOn(String name, int times) {
        focus(name);
        for (int i = 0; i < times; i++) {
            press(Canvas.FIRE);
        }
    }

    /** From the cover on to the main menu, back at the first scene and aircraft. */
    public static void toMainMenu() {
        for (int i = 0; i < 3; i++) {
            press(Canvas.FIRE);
        }
        pressOn("btnLastScene", 3);
        pressOn("btnLastAircraft", 3);
    }

    /** Stops the desktop's own loop so that a test drives the frames itself. */
    public static void stopLoop() {
        // The loop only sees the flag between frames; the sleep gives it time to finish the
        // current one.
        Application.desktop.running = false;
        sleep(100);
    }

    /** Runs n frames of dt seconds on the test's thread. */
    public static void frames(int n, float dt) {
        for (int i = 0; i < n; i++) {
            Application.desktop.frame(dt);
        }
    }

    public interface Condition {
        boolean met();
    }

    /** Waits up to ms milliseconds for the condition; fails the test when it is not met. */
    public static void waitFor(Condition condition, long ms) {
        long end = System.currentTimeMillis() + ms;
        while (!condition.met()) {
            // The condition is checked once more before the deadline fails the test.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting for the phone");
            }
            sleep(20);
        }
    }

    public static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            // Keeps the interrupt status for the caller instead of dropping it.
            Thread.currentThread().interrupt();
        }
    }

    private static void init(boolean midlet) {
        try {
            Headless headless = new Headless();
            // Headless builds the Common but keeps it in a non-public field, so reflection fetches
            // it.
            Field field = Headless.class.getDeclaredField("emulator");
            field.setAccessible(true);
            emulator = (Common) field.get(headless);
            // In-memory RMS, a 240x320 screen, and the system class loader so the App's statics
            // are the ones the tests read.
            List args = new ArrayList(Arrays.asList(new String[] {
                "--rms", "memory", "--resizableDevice", "240", "320", "--appclassloader", "system" }));
            if (midlet) {
                // The MIDlet class goes last, after the options.
                args.add(App.class.getName());
            }
            emulator.initParams(args, new DeviceEntry("Default device", null,
                    "org/microemu/device/default/device.xml", true, false), J2SEDevice.class);
            withMidlet = midlet;
            if (midlet) {
                emulator.initMIDlet(true);
            }
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }
}
