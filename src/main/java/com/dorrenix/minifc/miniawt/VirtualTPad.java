package com.dorrenix.minifc.miniawt;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

/**
 * The on-screen pad of touch phones: direction and enter buttons that act as keys. The pad holds
 * its buttons, themselves VirtualTPads placed relative to the pad, so that moving the pad moves
 * them all.
 */
public final class VirtualTPad {
    /** The game actions of buttons 0 to 4: up, down, left, right, enter. */
    private static final int[] ACTIONS = { Canvas.UP, Canvas.DOWN, Canvas.LEFT, Canvas.RIGHT, Canvas.FIRE };
    /** Column and row of each button in the pad's grid of button-sized cells. */
    private static final int[] CELLS = { 1, 0, 1, 2, 0, 1, 2, 1, 3, 2 };
    public int posX, posY, width, height;
    public int mode;
    public boolean enabled;
    public PadListener listener;
    /** The buttons; null on a button itself. */
    private VirtualTPad[] keys;
    private VirtualTPad pad;
    private int index;
    private int color, activeColor;
    /** The button under the pointer since its press. */
    private VirtualTPad held;

    /** Lays the buttons out at the bottom right of a screen, a button's width from its edge. */
    final void configure(int color, int activeColor, int mode, int size, int mask, int screenWidth, int screenHeight) {
        this.color = color;
        this.activeColor = activeColor;
        this.mode = mode;
        enabled = true;
        // The pad is a grid of four cells across and three down, each size pixels.
        width = 4 * size;
        height = 3 * size;
        // The margin leaves room to move the enter button out to the right
        posX = screenWidth - width - size;
        posY = screenHeight - height;
        keys = new VirtualTPad[5];
        for (int i = 0; i < 5; i++) {
            VirtualTPad b = keys[i] = new VirtualTPad();
            b.pad = this;
            b.index = i;
            // CELLS holds column then row for each button: up at (1, 0), enter at (3, 2).
            b.posX = CELLS[2 * i] * size;
            b.posY = CELLS[2 * i + 1] * size;
            b.width = b.height = size;
            // Example: mask 0x0f keeps the four directions and leaves out enter.
            b.enabled = (mask >> i & 1) != 0;
        }
    }

    /**
     * Only valid once the pad is configured, for index 0 to 4.
     */
    public final VirtualTPad buttons(int index) { return keys[index]; }

    public final void setMode(int mode) { this.mode = mode; }

    public final void setEnabled(boolean enabled) { this.enabled = enabled; }

    /** Handles a pointer press or release inside the pad; false when it is outside. */
    public final boolean pointer(int x, int y, boolean pressed) {
        if (!pressed) {
            // The release belongs to the pressed button wherever the finger went
            VirtualTPad b = held;
            if (b == null) {
                return false;
            }
            held = null;
            send(b, false);
            return true;
        }
        for (int i = 0; i < keys.length; i++) {
            VirtualTPad b = keys[i];
            // Button positions are relative to the pad.
            int bx = x - posX - b.posX;
            int by = y - posY - b.posY;
            // The right and bottom edges are outside the button.
            if (b.enabled && bx >= 0 && by >= 0 && bx < b.width && by < b.height) {
                held = b;
                send(b, true);
                return true;
            }
        }
        // The desktop then passes the press on to the scene.
        return false;
    }

    private void send(VirtualTPad b, boolean pressed) {
        // With no listener, enter is sent as FIRE like the other buttons.
        if (b.index == 4 && listener != null) {
            // The listener acts on the focused widget as FIRE does: telling both would act twice
            if (pressed) {
                listener.onPadEvent(1);
            }
        } else {
            // Key code 0: the scene sees only the game action.
            Application.desktop.key(0, ACTIONS[b.index], pressed);
        }
    }

    /** Draws the buttons as boxes: outlined in compact mode (0), filled in full mode (1). */
    public final void paint(Graphics g) {
        // The pad draws its enabled buttons; a button draws itself.
        if (keys != null) {
            for (int i = 0; i < keys.length; i++) {
                if (keys[i].enabled) {
                    keys[i].paint(g);
                }
            }
            return;
        }
        int x = pad.posX + posX;
        int y = pad.posY + posY;
        // The pressed button shows in the active colour until it is released.
        g.setColor(pad.held == this ? pad.activeColor : pad.color);
        if (pad.mode == 1) {
            g.fillRect(x, y, width, height);
        } else {
            // One pixel less so that the outline covers the same pixels as the filled box.
            g.drawRect(x, y, width - 1, height - 1);
        }
    }
}
