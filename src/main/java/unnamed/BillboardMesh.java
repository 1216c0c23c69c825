package unnamed;

/**
 * A textured square of the given size as a one-face scene group.
 */
public final class BillboardMesh extends SceneGroup {
    public BillboardMesh(float size, int columns, int rows, int mode, Texture texture, Texture alphaTexture, boolean flip) { }
    public final Face getRootFace() { return null; }
    /** Prepares the face for drawing. */
    public final void initialize() { }
}
