package com.dorrenix.minifc.miniawt;

/**
 * Draws the pointer controls over a frame.
 */
public interface PointerListener {
    /**
     * Called under the desktop's paint lock, after the scene has painted.
     */
    public void drawPad(GraphicsContext graphics);
}
