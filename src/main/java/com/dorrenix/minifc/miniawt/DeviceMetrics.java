package com.dorrenix.minifc.miniawt;

/**
 * Sizes scaled to the screen.
 */
public final class DeviceMetrics {
    public static boolean hasKeypad = true;
    /** A length given for a 240 pixel wide screen, scaled to this one. */
    public static int scale(int length) { return length * Application.width / 240; }
}
