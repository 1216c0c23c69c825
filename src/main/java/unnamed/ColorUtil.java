package unnamed;

/**
 * Packed 0xAARRGGBB colour helpers.
 */
public final class ColorUtil {
    /**
     * No masking: each channel must already be 0..255.
     */
    public static int rgb(int r, int g, int b) { return r << 16 | g << 8 | b; }
    public static int red(int c) { return c >> 16 & 0xFF; }
    public static int green(int c) { return c >> 8 & 0xFF; }
    public static int blue(int c) { return c & 0xFF; }
    /**
     * The unsigned shift gives 255 rather than -1 for alpha 0xFF.
     */
    public static int alphaOf(int c) { return c >>> 24; }
    /**
     * Mixes rgb a over b with a's weight amount 0..255 (255 gives a, 0 gives b), as an alpha map's
     * value weights a colour over the background; the result has no alpha.
     */
    public static int blend(int a, int b, int amount) {
        return rgb(mix(red(b), red(a), amount), mix(green(b), green(a), amount), mix(blue(b), blue(a), amount));
    }
    /** Channel-wise product a * b / 255 of two rgb colours. */
    public static int modulate(int a, int b) {
        return rgb(red(a) * red(b) / 255, green(a) * green(b) / 255, blue(a) * blue(b) / 255);
    }
    /**
     * Moves a toward b by amount / 255: a 0, b 255, amount 128 gives 128.
     */
    private static int mix(int a, int b, int amount) { return a + (b - a) * amount / 255; }
}
