package com.dorrenix.minifc.miniawt;

import javax.microedition.lcdui.Graphics;

/**
 * The graphics a frame is painted with.
 */
public final class GraphicsContext {
    public Graphics graphics;
    /**
     * The desktop sets graphics before each pad is drawn.
     */
    public GraphicsContext(Graphics graphics) { this.graphics = graphics; }
}
