package unnamed;

/**
 * Mutable 3D vector; every operation works in place on this vector.
 */
public final class Vector3 extends Tuple3Base {
    public Vector3() { }
    public Vector3(float x, float y, float z) { }
    public final void set(float x, float y, float z) { }
    public final void set(Tuple3Base t) { }
    public final void setZero() { }
    public final void add(Vector3 v) { }
    /** this += v * s */
    public final void addScaled(Vector3 v, float s) { }
    /** this = v * s */
    public final void setScaled(Vector3 v, float s) { }
    /** this = a + b */
    public final void setSum(Vector3 a, Vector3 b) { }
    /** this = a - b, the vector that leads from b to a */
    public final void setFromTo(Vector3 a, Vector3 b) { }
    /** this = a x b */
    public final void setCross(Vector3 a, Vector3 b) { }
    public final void scale(float s) { }
    /** Leaves a zero vector unchanged. */
    public final void normalize() { }
    public final float length() { return 0; }
    public final float lengthSquared() { return 0; }
    public static float dot(Vector3 a, Vector3 b) { return 0; }
}
