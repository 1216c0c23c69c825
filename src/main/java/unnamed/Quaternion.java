package unnamed;

/**
 * Unit quaternion for rotations.
 */
public final class Quaternion {
    public float x, y, z, w = 1;
    /** out = the shortest rotation turning direction from onto direction to (both need not be unit). */
    public static void setFromTo(Quaternion out, Vector3 from, Vector3 to) { }
    public final void setIdentity() { }
    /** this = slerp(this, target, t); t = 1 gives target. */
    public final void slerp(Quaternion target, float t) { }
}
