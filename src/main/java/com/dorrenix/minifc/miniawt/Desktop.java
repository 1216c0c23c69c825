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
    /** The loop aims at 25 frames a second. */
    private static final long FRAME_MS = 40;
    /**
     * While false the loop thread leaves, and start makes a new one.
     */
    public boolean running;
    public Scene scene;
    /** Time not yet ticked away. */
    private float tickTime;
    /** The loop's thread; an older one that still runs leaves once it is replaced. */
    private Thread loop;
    private VirtualTPad tpad;
    private final GraphicsContext context = new GraphicsContext(null);

    public Desktop() { super(false); }

    public final void setScene(Scene scene) {
        this.scene = scene;
        // Time left over from the old scene must not tick the new one.
        tickTime = 0;
        // The on-screen pad serves only the scenes that draw it (the flight), not the menus' taps
        if (tpad != null && scene != null && scene.pointerListener == null) {
            tpad.setEnabled(false);
        }
    }

    /** Starts the loop thread if it is not running. */
    public final void start() {
        if (!running) {
            running = true;
            // The thread before this one sees it is no longer the loop and leaves, so only one
            // thread runs frames.
            loop = new Thread(this);
            loop.start();
        }
    }

    public final void run() {
        long last = System.currentTimeMillis();
        while (running && loop == Thread.currentThread()) {
            long now = System.currentTimeMillis();
            // A long stall (loading, a pause) counts as one short frame, not a jump
            frame(Math.min((now - last) / 1000f, 0.1f));
            last = now;
            // Example: a frame that took 30 ms sleeps 10 ms; one of 40 ms or more sleeps 1 ms.
            long rest = FRAME_MS - (System.currentTimeMillis() - now);
            // Always yield a little so that the event thread gets its turn
            Application.sleep(rest > 1 ? rest : 1);
        }
    }

    /** Runs one frame of dt seconds (update, timers, ticks, paint). */
    public final void frame(float dt) {
        // Read once, because another thread may set the scene during the frame.
        Scene s = scene;
        if (s == null) {
            return;
        }
        // An ended scene is no longer updated or ticked, but its frame timer still runs and it is
        // still painted.
        if (!s.ended) {
            s.update(dt);
            s.updateTimer(dt);
            tickTime += dt;
            // Example: at dt 0.04 a tick comes every 13th frame; a large dt passed by another
            // caller catches up with several ticks in one frame.
            while (tickTime >= TICK) {
                tickTime -= TICK;
                s.tick(TICK);
            }
        }
        s.frameTimer.update(dt);
        paint(s, dt);
    }

    /** Paints the current scene now. */
    public final void repaintNow() {
        Scene s = scene;
        if (s != null) {
            paint(s, 0);
        }
    }

    /**
     * The loop, a loading thread and the event thread all paint: they draw one at a time. The
     * flush is outside the lock: off the event thread it waits for that thread, which may be
     * waiting for the lock itself.
     */
    private void paint(Scene s, float dt) {
        synchronized (this) {
            Graphics g = getGraphics();
            s.paint(g, dt);
            // A scene with a pointer listener draws its own pad; otherwise the plain boxes are
            // drawn.
            if (s.pointerListener != null) {
                context.graphics = g;
                s.pointerListener.drawPad(context);
            } else if (tpad != null && tpad.enabled) {
                tpad.paint(g);
            }
        }
        flushGraphics();
    }

    public final Graphics getScreenGraphics() { return getGraphics(); }

    /**
     * Makes the on-screen pad: a cross of up, down, left and right buttons with the enter button
     * below right of it, each size pixels, at the bottom right of the screen. Bit i of buttons
     * keeps button i (0 up, 1 down, 2 left, 3 right, 4 enter).
     */
    public final void configurePad(int color, int activeColor, int mode, int size, int buttons) {
        tpad = new VirtualTPad();
        tpad.configure(color, activeColor, mode, size, buttons, getWidth(), getHeight());
    }

    /** The on-screen pad, or null where none is configured. */
    public final VirtualTPad getTPad() { return tpad; }

    public void keyPressed(int keyCode) { key(keyCode, action(keyCode), true); }
    public void keyReleased(int keyCode) { key(keyCode, action(keyCode), false); }

    private int action(int keyCode) {
        try {
            return getGameAction(keyCode);
        } catch (IllegalArgumentException e) {
            // getGameAction rejects key codes that are not valid; 0 means no game action.
            return 0;
        }
    }

    /** Hands a key event to the scene (the pad's too) and asks for a redraw. */
    final void key(int keyCode, int gameAction, boolean pressed) {
        Scene s = scene;
        if (s == null) {
            return;
        }
        if (pressed) {
            s.keyPressed(keyCode, gameAction);
        } else {
            s.keyReleased(keyCode, gameAction);
        }
        if (s.keyListener != null) {
            s.keyListener.requestRedraw();
        }
    }

    public void pointerPressed(int x, int y) { pointer(x, y, true); }
    public void pointerReleased(int x, int y) { pointer(x, y, false); }

    private void pointer(int x, int y, boolean pressed) {
        Scene s = scene;
        // Returns when the pad took the event or there is no scene; && binds before ||.
        if (tpad != null && tpad.enabled && tpad.pointer(x, y, pressed) || s == null) {
            return;
        }
        if (pressed) {
            s.pointerPressed(x, y);
        } else {
            s.pointerReleased(x, y);
        }
    }

    /** The window OpenGL ES draws into. */
    public final Object getNativeWindow() { return this; }
}
