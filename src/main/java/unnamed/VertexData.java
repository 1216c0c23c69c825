package unnamed;

/**
 * Packed 16.16 positions, three ints a vertex, in data[offset .. offset + length - 1].
 */
public final class VertexData {
    public int[] data;
    public int offset;
    /**
     * length counts ints, three to a vertex.
     */
    public int length;
}
