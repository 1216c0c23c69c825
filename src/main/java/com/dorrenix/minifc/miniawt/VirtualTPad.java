package com.dorrenix.minifc.miniawt;

import javax.microedition.lcdui.Graphics;

/**
 * The on-screen pad of touch phones: direction and enter buttons that act as keys.
 */
public final class VirtualTPad {
    public int posX, posY, width, height;
    public int mode;
    public boolean enabled;
    public PadListener listener;

    public final VirtualTPad buttons(int index) { return null; }
    public final void setMode(int mode) { }
    public final void setEnabled(boolean enabled) { }
    /** Handles a pointer press or release inside the pad; false when it is outside. */
    public final boolean pointer(int x, int y, boolean pressed) { return false; }
    public final void paint(Graphics g) { }
}
