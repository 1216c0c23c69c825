package com.dorrenix.minifc.miniawt;

/**
 * The part of the screen the 3D view fills.
 */
public final class Viewport {
    public static boolean fillsScreen = true;
    /**
     * Set to the whole screen at start.
     */
    public static int offsetX, offsetY, width, height;
}
