package unnamed;

/**
 * Float helpers for CLDC 1.1, which has no Math.pow, atan2 or Random.nextFloat.
 */
public final class MathUtil {
    public static float sin(float radians) { return 0; }
    public static float cos(float radians) { return 0; }
    public static float toRadians(float degrees) { return 0; }
    /** Newton iterations from a first guess; iterations bounds the work. */
    public static float sqrt(float x, int iterations) { return 0; }
    /** x to a whole power n >= 0. */
    public static float pow(float x, int n) { return 0; }
    public static float clamp(float v, float min, float max) { return 0; }
    /** Uniform in [min, max). */
    public static float random(float min, float max) { return 0; }
    /** Uniform in [min, max]. */
    public static int randomInt(int min, int max) { return 0; }
}
