package com.dorrenix.minifc.miniawt;

/**
 * What kind of phone this is.
 */
public final class Platform {
    public static int type;
    public static boolean touchScreen;
}
