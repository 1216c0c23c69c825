package com.dorrenix.minifc.miniawt;

/**
 * What kind of phone this is: type 11 is a Nokia S60 5th edition phone, 0 any other.
 */
public final class Platform {
    /**
     * Set once at start; 0 too when microedition.platform is absent.
     */
    public static int type;
    public static boolean touchScreen;
}
