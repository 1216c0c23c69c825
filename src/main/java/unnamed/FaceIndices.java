package unnamed;

/**
 * One triangle of a face: three vertex indices and its unit normal in 16.16.
 */
public final class FaceIndices {
    /**
     * All three index the same vertex list, one per corner of the triangle.
     */
    public int index0, index1, index2;
    /**
     * In 16.16 a component of 65536 stands for 1.0.
     */
    public int normalX, normalY, normalZ;
}
