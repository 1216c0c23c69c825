package unnamed;

/**
 * Packed 0xAARRGGBB colour helpers.
 */
public final class ColorUtil {
    public static int rgb(int r, int g, int b) { return 0; }
    public static int red(int c) { return 0; }
    public static int green(int c) { return 0; }
    public static int blue(int c) { return 0; }
    public static int alphaOf(int c) { return 0; }
    /** Mixes rgb a toward b by amount 0..255 (0 gives a, 255 gives b); the result has no alpha. */
    public static int blend(int a, int b, int amount) { return 0; }
    /** Channel-wise product a * b / 255 of two rgb colours. */
    public static int modulate(int a, int b) { return 0; }
}
