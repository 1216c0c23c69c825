package unnamed;

/**
 * The faces of a scene group (without the excluded names) sorted into a grid of cells, for finding
 * the first face a moving point crosses.
 */
public final class CollisionWorld {
    public Contact contact = new Contact();
    /** include/exclude are space-separated face names; null include takes every face. */
    public CollisionWorld(SceneGroup group, boolean dynamic, int cellsX, int cellsY, int cellsZ, String includeNames, String excludeNames) { }
    /**
     * The first face crossed on the way from from to to whose normal's dominant axis is side (0 x,
     * 1 y, 2 z), or null; fills contact. scratchA and scratchB are work vectors. mode 2 tests both
     * sides of each face.
     */
    public final Face raycast(Vector3 from, Vector3 to, Vector3 scratchA, Vector3 scratchB, int side, int mode) { return null; }
    public final void release() { }
}
