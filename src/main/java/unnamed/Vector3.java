package unnamed;

/**
 * Mutable 3D vector; every operation works in place on this vector.
 */
public final class Vector3 extends Tuple3Base {
    public Vector3() { }
    public Vector3(float x, float y, float z) { set(x, y, z); }
    public final void set(float x, float y, float z) { this.x = x; this.y = y; this.z = z; }
    /**
     * Takes any tuple, points as well as vectors.
     */
    public final void set(Tuple3Base t) { x = t.x; y = t.y; z = t.z; }
    public final void setZero() { x = y = z = 0; }
    public final void add(Vector3 v) { x += v.x; y += v.y; z += v.z; }
    /** this += v * s */
    public final void addScaled(Vector3 v, float s) { x += v.x * s; y += v.y * s; z += v.z * s; }
    /** this = v * s */
    public final void setScaled(Vector3 v, float s) { x = v.x * s; y = v.y * s; z = v.z * s; }
    /** this = a + b */
    public final void setSum(Vector3 a, Vector3 b) { x = a.x + b.x; y = a.y + b.y; z = a.z + b.z; }
    /** this = a - b, the vector that leads from b to a */
    public final void setFromTo(Vector3 a, Vector3 b) { x = a.x - b.x; y = a.y - b.y; z = a.z - b.z; }
    /** this = a x b */
    public final void setCross(Vector3 a, Vector3 b) {
        // Temporaries let a or b be this vector
        float cx = a.y * b.z - a.z * b.y, cy = a.z * b.x - a.x * b.z;
        // z is written first; a.z and b.z were already used for cx and cy.
        z = a.x * b.y - a.y * b.x;
        x = cx;
        y = cy;
    }
    public final void scale(float s) { x *= s; y *= s; z *= s; }
    /** Leaves a zero vector unchanged. */
    public final void normalize() {
        float len = length();
        // A zero length is skipped, so there is no division by zero.
        if (len > 0) scale(1 / len);
    }
    public final float length() { return (float) Math.sqrt(lengthSquared()); }
    public final float lengthSquared() { return x * x + y * y + z * z; }
    /**
     * Static, so neither argument is changed.
     */
    public static float dot(Vector3 a, Vector3 b) { return a.x * b.x + a.y * b.y + a.z * b.z; }
}
