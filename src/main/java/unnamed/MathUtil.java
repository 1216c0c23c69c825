package unnamed;

import java.util.Random;

/**
 * Float helpers for CLDC 1.1, which has no Math.pow, atan2 or Random.nextFloat.
 */
public final class MathUtil {
    private static final Random RANDOM = new Random();

    public static float sin(float radians) { return (float) Math.sin(radians); }
    public static float cos(float radians) { return (float) Math.cos(radians); }
    /**
     * pi / 180.
     */
    public static float toRadians(float degrees) { return degrees * 0.017453292f; }
    /** Newton iterations from a first guess; iterations bounds the work. */
    public static float sqrt(float x, int iterations) {
        // Zero and negative inputs both return 0.
        if (x <= 0) return 0;
        // (x + 1) / 2 is never below the root, so the steps fall monotonically until they settle
        float r = (x + 1) * 0.5f;
        while (iterations-- > 0) {
            float next = (r + x / r) * 0.5f;
            // Stops once a step no longer decreases, so float rounding cannot oscillate.
            if (next >= r) break;
            r = next;
        }
        return r;
    }
    /** x to a whole power n >= 0. */
    public static float pow(float x, int n) {
        float r = 1;
        // Square and multiply: n = 5 (binary 101) gives x * x^4 in about log2(n) steps.
        for (; n > 0; n >>= 1, x *= x) {
            if ((n & 1) != 0) r *= x;
        }
        return r;
    }
    public static float clamp(float v, float min, float max) { return v < min ? min : v > max ? max : v; }
    /** Uniform in [min, max). */
    public static float random(float min, float max) {
        // The top 24 bits scaled by 2^-24 give a float in [0, 1) that never rounds up to 1.
        return min + (max - min) * ((RANDOM.nextInt() >>> 8) * (1f / (1 << 24)));
    }
    /** Uniform in [min, max]. */
    public static int randomInt(int min, int max) { return min + RANDOM.nextInt(max - min + 1); }
}
