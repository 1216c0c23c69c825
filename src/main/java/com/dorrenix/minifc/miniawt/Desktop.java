package com.dorrenix.minifc.miniawt;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.game.GameCanvas;

import unnamed.Scene;

/**
 * The full-screen canvas the game draws on. Its loop drives the current scene: update, updateTimer
 * and tick at a fixed step, then paint; key and pointer events go to the scene (or the on-screen
 * pad first).
 */
public final class Desktop extends GameCanvas implements Runnable {
    /** The loop's fixed step for Scene.tick, in seconds. */
    public static final float TICK = 0.5f;
    public boolean running;
    public Scene scene;

    public Desktop() { super(false); }
    public final void setScene(Scene scene) { }
    /** Starts the loop thread if it is not running. */
    public final void start() { }
    public final void run() { }
    /** Runs one frame of dt seconds (update, timers, ticks, paint). */
    public final void frame(float dt) { }
    /** Paints the current scene now. */
    public final void repaintNow() { }
    public final Graphics getScreenGraphics() { return getGraphics(); }
    public final void configurePad(int color, int activeColor, int mode, int size, int buttons) { }
    /** The on-screen pad, or null where none is configured. */
    public final VirtualTPad getTPad() { return null; }
    /** The window OpenGL ES draws into. */
    public final Object getNativeWindow() { return this; }
}
