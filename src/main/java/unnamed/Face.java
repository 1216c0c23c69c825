package unnamed;

import java.nio.ByteBuffer;

/**
 * A mesh object of a scene group: 16.16 vertex positions and texture coordinates, triangles with
 * normals, a material and a local transform, its bounding box (restPosition is the box centre,
 * restAxis its size) and the data each engine type draws from.
 */
public final class Face extends SceneNode {
    public SceneGroup group;
    public Material material;
    public Matrix4 transform = new Matrix4();
    public Vector3 scale = new Vector3(1, 1, 1);

    /** Packed positions as loaded; fitToSize and applyTransform change them in place. */
    public VertexData vertexData;
    /** Texture coordinates in 16.16, two ints a vertex, or null. */
    public int[] texCoords;
    /** The triangles, FaceIndices each. */
    public ObjectList faces;
    /** The software renderer's Vertex list, built by buildVertices. */
    public ObjectList vertices;
    public short[] sharedIndices;
    public int[] vertexColors;

    public Vector3 restPosition = new Vector3();
    public Vector3 restAxis = new Vector3();
    public float boundingRadius;

    public boolean enabled = true;
    public boolean selectable = true;
    public boolean pickable = true;
    public float cullDistance = -1;
    public float fogDensity;
    public boolean fogEnabled;
    public int fogColor = -1;
    public int depthLayer;
    public float depthBias;
    public int sortKey;
    public boolean perspectiveCorrection;
    public SubdivisionState condition;
    public SceneNode visibilityCheck;
    public int level;

    /** Range of triangles to draw; negative means all. */
    public int firstTriangle = -1, lastTriangle = -1;
    public int triangleCount;

    // OpenGL ES (engine type 2) data
    public ByteBuffer vertexBuffer;
    public ByteBuffer texCoordBuffer;
    public ByteBuffer normalBuffer;
    public ByteBuffer indexBuffer;
    public int[] faceNormals;
    public int texCoordMode;

    // M3G (engine type 1) data, built by the type-1 renderer
    public Object m3gVertices;
    public Object m3gIndices;

    /** A copy with its own vertex data, triangles, transform and bounds; the material is shared. */
    public final Face copy() { return null; }
    public final void dispose() { }
    /** Transforms the vertex data (and normals) by m, then recomputes the bounds when recompute. */
    public final void applyTransform(Matrix4 m, boolean recompute) { }
    /** The box of the vertex data. */
    public final void getBounds(Vector3 min, Vector3 max) { }
    /** Turns the fog on or off for this face. */
    public final void setEnabled(boolean enabled) { }
    /** Chooses the engine type (0 software, 1 M3G, 2 OpenGL ES) this face is prepared for. */
    public final void setLevel(int level) { }
    /** Builds the data of the chosen engine type now rather than on first draw. */
    public final void tick() { }
    /** Builds the software renderer's Vertex list from the vertex data. */
    public final void buildVertices(int mode) { }
    /** Fills vertexColors from the lights of the group's render target. */
    public final void computeLighting() { }
    public final void buildVertexBuffer(int mode) { }
    public final void computeFaceNormals() { }
    public final void buildNormalBuffer(int[] work) { }
    /** Builds texCoordBuffer for texCoordMode: 2 the mapping coordinates, 3 environment ones. */
    public final void buildTexCoords(int[] work) { }
}
