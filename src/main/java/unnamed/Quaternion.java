package unnamed;

/**
 * Unit quaternion for rotations.
 */
public final class Quaternion {
    /**
     * A new quaternion is the identity.
     */
    public float x, y, z, w = 1;
    /** out = the shortest rotation turning direction from onto direction to (both need not be unit). */
    public static void setFromTo(Quaternion out, Vector3 from, Vector3 to) {
        // (from x to, |from||to| + from.to) is twice the half-angle quaternion, scaled by the lengths
        float lengths = (float) Math.sqrt(from.lengthSquared() * to.lengthSquared());
        float w = lengths + Vector3.dot(from, to);
        // A zero-length input has no direction, so the result is the identity.
        if (lengths == 0) {
            out.setIdentity();
            return;
        }
        // w near zero relative to the lengths means the vectors point almost opposite, where the
        // cross product vanishes.
        if (w <= lengths * 1e-6f) {
            // Opposite directions: half a turn about an axis perpendicular to from, from x (1,0,0)
            // or from x (0,0,1), whichever of the two is farther from parallel
            if (Math.abs(from.x) < Math.abs(from.z)) out.set(0, from.z, -from.y, 0);
            else out.set(from.y, -from.x, 0, 0);
            float len = (float) Math.sqrt(out.x * out.x + out.y * out.y + out.z * out.z);
            out.set(out.x / len, out.y / len, out.z / len, 0);
            return;
        }
        out.set(from.y * to.z - from.z * to.y, from.z * to.x - from.x * to.z, from.x * to.y - from.y * to.x, w);
        float len = (float) Math.sqrt(out.x * out.x + out.y * out.y + out.z * out.z + w * w);
        // Normalizing removes the length scale, leaving a unit rotation.
        out.set(out.x / len, out.y / len, out.z / len, w / len);
    }
    public final void setIdentity() { set(0, 0, 0, 1); }
    /** this = slerp(this, target, t); t = 1 gives target. */
    public final void slerp(Quaternion target, float t) {
        // Both quaternions are assumed to be unit length, so this is the cosine of the angle
        // between them.
        float cos = x * target.x + y * target.y + z * target.z + w * target.w;
        // q and -q are the same rotation; the one on this side takes the short way
        float sign = cos < 0 ? -1 : 1;
        cos *= sign;
        float a = 1 - t, b = t * sign;
        // Nearly equal rotations use plain linear weights, which avoids dividing by a sine near
        // zero.
        if (cos < 0.9995f) {
            float angle = acos(cos), sin = MathUtil.sin(angle);
            a = MathUtil.sin(a * angle) / sin;
            b = MathUtil.sin(t * angle) / sin * sign;
        }
        set(a * x + b * target.x, a * y + b * target.y, a * z + b * target.z, a * w + b * target.w);
        float len = (float) Math.sqrt(x * x + y * y + z * z + w * w);
        set(x / len, y / len, z / len, w / len);
    }
    private final void set(float x, float y, float z, float w) { this.x = x; this.y = y; this.z = z; this.w = w; }
    /** CLDC has no Math.acos: bisection on the falling cosine over [0, pi]. */
    private static float acos(float c) {
        float lo = 0, hi = (float) Math.PI;
        // 24 halvings narrow the interval to pi / 2^24, about 1.9e-7. An input outside [-1, 1]
        // ends at 0 or pi.
        for (int i = 0; i < 24; i++) {
            float mid = (lo + hi) * 0.5f;
            if (MathUtil.cos(mid) > c) lo = mid; else hi = mid;
        }
        return (lo + hi) * 0.5f;
    }
}
