package unnamed;

/**
 * Fills the triangles SoftwareRenderer hands over (vertexA, vertexB, vertexC, projected) into the
 * output frame's pixels.
 */
public final class TriangleRasterizer {
    public FrameOutput output;
    public boolean opaquePass;
    public Vertex vertexA, vertexB, vertexC;
    public int normalX, normalY, normalZ;

    public TriangleRasterizer(SoftwareRenderer renderer) { }
    public final void begin(FrameOutput frame) { }
    public final void end() { }
    public final void setMaterial(Material material) { }
    public final void setFace(Face face) { }
    public final void drawTriangle() { }
    public final void dispose() { }
}
