package unnamed;

/**
 * Where a ray met a face: the face, the point, the face normal and the point relative to the face's
 * box (localDirection, -1..1 on each axis inside it).
 */
public final class Contact {
    /**
     * Reused by CollisionWorld.raycast; each hit overwrites the previous one.
     */
    public Face face;
    public Vector3 point = new Vector3();
    public Vector3 normal = new Vector3();
    public Vector3 localDirection = new Vector3();
}
