package com.dorrenix.minifc.miniawt;

/**
 * The screen's orientation: 0 portrait, 1 landscape.
 */
public final class ScreenInfo {
    /**
     * Set once at start; a square screen counts as portrait.
     */
    public static int orientation;
}
