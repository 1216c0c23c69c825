package unnamed;

/**
 * The triangle the software renderer is about to draw and how deep it has split it; shouldSplit
 * tells whether to split it once more.
 */
public abstract class SubdivisionState {
    public int level;
    public Vertex vertexA, vertexB, vertexC;
    /**
     * Asked before each split; the answer may depend on level and the three vertices.
     */
    public abstract boolean shouldSplit();
}
