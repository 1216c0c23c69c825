package unnamed;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;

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
    public final Face copy() {
        Face f = new Face();
        f.name.append(name);
        f.tag = tag;
        f.kind = kind;
        f.flags = flags;
        f.position.set(position);
        f.visible = visible;
        f.group = group;
        f.material = material;
        f.transform.set(transform);
        f.scale.set(scale);
        f.vertexData = new VertexData();
        f.vertexData.length = vertexData.length;
        f.vertexData.data = new int[vertexData.length];
        // The copy is compacted: its data starts at index 0 of its own array.
        System.arraycopy(vertexData.data, vertexData.offset, f.vertexData.data, 0, vertexData.length);
        if (texCoords != null) {
            f.texCoords = new int[texCoords.length];
            System.arraycopy(texCoords, 0, f.texCoords, 0, texCoords.length);
        }
        // The indices and normals are copied too, so recomputing the copy's normals leaves the
        // source alone.
        f.faces = new ObjectList(faces.size, "Face.faces");
        for (int i = 0; i < faces.size; i++) {
            FaceIndices s = (FaceIndices) faces.get(i), c = new FaceIndices();
            c.index0 = s.index0;
            c.index1 = s.index1;
            c.index2 = s.index2;
            c.normalX = s.normalX;
            c.normalY = s.normalY;
            c.normalZ = s.normalZ;
            f.faces.add(c);
        }
        f.restPosition.set(restPosition);
        f.restAxis.set(restAxis);
        f.boundingRadius = boundingRadius;
        f.enabled = enabled;
        f.selectable = selectable;
        f.pickable = pickable;
        f.cullDistance = cullDistance;
        f.fogDensity = fogDensity;
        f.fogEnabled = fogEnabled;
        f.fogColor = fogColor;
        f.depthLayer = depthLayer;
        f.depthBias = depthBias;
        f.perspectiveCorrection = perspectiveCorrection;
        f.condition = condition;
        f.visibilityCheck = visibilityCheck;
        f.level = level;
        f.firstTriangle = firstTriangle;
        f.lastTriangle = lastTriangle;
        return f;
    }

    public final void dispose() {
        super.dispose();
        // Built data is dropped first, while the face is still whole.
        dropDerived();
        if (faces != null) faces.clear();
        faces = null;
        vertexData = null;
        texCoords = null;
        group = null;
        material = null;
        condition = null;
        visibilityCheck = null;
    }

    /** Forgets everything built from the vertex data, so that it is built again on demand. */
    private void dropDerived() {
        vertices = null;
        sharedIndices = null;
        vertexColors = null;
        vertexBuffer = texCoordBuffer = normalBuffer = indexBuffer = null;
        faceNormals = null;
        texCoordMode = 0;
        m3gVertices = m3gIndices = null;
    }

    /** Transforms the vertex data (and normals) by m, then recomputes the bounds when recompute. */
    public final void applyTransform(Matrix4 m, boolean recompute) {
        // The identity leaves the data alone, which makes it the cheap way to compute the bounds
        if (m.m00 != 1 || m.m11 != 1 || m.m22 != 1 || m.m01 != 0 || m.m02 != 0 || m.m03 != 0
                || m.m10 != 0 || m.m12 != 0 || m.m13 != 0 || m.m20 != 0 || m.m21 != 0 || m.m23 != 0) {
            int[] d = vertexData.data;
            for (int i = vertexData.offset, end = i + vertexData.length; i < end; i += 3) {
                // Doubles keep the 16.16 products from overflowing int. The translation is in
                // units, so it is scaled to 16.16: m03 = 1 adds 65536.
                double x = d[i], y = d[i + 1], z = d[i + 2];
                d[i] = (int) (m.m00 * x + m.m01 * y + m.m02 * z + m.m03 * 65536.0);
                d[i + 1] = (int) (m.m10 * x + m.m11 * y + m.m12 * z + m.m13 * 65536.0);
                d[i + 2] = (int) (m.m20 * x + m.m21 * y + m.m22 * z + m.m23 * 65536.0);
            }
            // The normals are recomputed, and everything built from the old positions is dropped.
            computeTriangleNormals();
            dropDerived();
        }
        if (recompute) {
            Vector3 min = new Vector3();
            // restAxis holds the max for now; it becomes the size below.
            getBounds(min, restAxis);
            restPosition.setSum(min, restAxis);
            restPosition.scale(0.5f);
            // restAxis becomes the full size, max minus min. For a box from (0, 0, 0) to (2, 4,
            // 4): centre (1, 2, 2), size (2, 4, 4), radius 3.
            restAxis.setFromTo(restAxis, min);
            boundingRadius = restAxis.length() * 0.5f;
        }
    }

    /** Each triangle's normal: normalized (v1 - v0) x (v2 - v0). */
    private void computeTriangleNormals() {
        int[] d = vertexData.data;
        int o = vertexData.offset;
        for (int i = 0; i < faces.size; i++) {
            FaceIndices f = (FaceIndices) faces.get(i);
            int a = o + f.index0 * 3, b = o + f.index1 * 3, c = o + f.index2 * 3;
            double ux = d[b] - d[a], uy = d[b + 1] - d[a + 1], uz = d[b + 2] - d[a + 2];
            double vx = d[c] - d[a], vy = d[c + 1] - d[a + 1], vz = d[c + 2] - d[a + 2];
            double nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            double length = Math.sqrt(nx * nx + ny * ny + nz * nz);
            // Scaled so a unit normal is 65536; a zero-area triangle gets (0, 0, 0).
            if (length > 0) length = 65536 / length;
            f.normalX = (int) (nx * length);
            f.normalY = (int) (ny * length);
            f.normalZ = (int) (nz * length);
        }
    }

    /** Per vertex in 16.16: the normalized sum of the normals of the triangles that use it. */
    private int[] vertexNormals() {
        int n = vertexData.length;
        // Indexed by vertex number * 3, counted from vertexData.offset.
        float[] sum = new float[n];
        for (int i = 0; i < faces.size; i++) {
            FaceIndices f = (FaceIndices) faces.get(i);
            for (int k = 0; k < 3; k++) {
                int v = (k == 0 ? f.index0 : k == 1 ? f.index1 : f.index2) * 3;
                sum[v] += f.normalX;
                sum[v + 1] += f.normalY;
                sum[v + 2] += f.normalZ;
            }
        }
        int[] normals = new int[n];
        for (int v = 0; v < n; v += 3) {
            float length = (float) Math.sqrt(sum[v] * sum[v] + sum[v + 1] * sum[v + 1] + sum[v + 2] * sum[v + 2]);
            if (length > 0) length = 65536 / length;
            // A vertex no triangle uses keeps a zero normal.
            for (int k = v; k < v + 3; k++) normals[k] = (int) (sum[k] * length);
        }
        return normals;
    }

    /** The box of the vertex data. */
    public final void getBounds(Vector3 min, Vector3 max) {
        int[] d = vertexData.data;
        int o = vertexData.offset;
        // A face without vertices has an empty box at its origin
        int[] lo = new int[3], hi = new int[3];
        for (int i = 0; i < vertexData.length; i++) {
            // k is the axis from the position in the xyz triple, so length must be a multiple of
            // 3.
            int k = i % 3, value = d[o + i];
            if (i < 3 || value < lo[k]) lo[k] = value;
            if (i < 3 || value > hi[k]) hi[k] = value;
        }
        min.set(lo[0] / 65536f, lo[1] / 65536f, lo[2] / 65536f);
        max.set(hi[0] / 65536f, hi[1] / 65536f, hi[2] / 65536f);
    }

    /** Turns the fog on or off for this face. */
    public final void setEnabled(boolean enabled) {
        // Only fogEnabled changes; the enabled field is left alone.
        fogEnabled = enabled;
    }

    /** Chooses the engine type (0 software, 1 M3G, 2 OpenGL ES) this face is prepared for. */
    public final void setLevel(int level) {
        this.level = level;
    }

    /** Builds the data of the chosen engine type now rather than on first draw. */
    public final void tick() {
        // Only types 0 and 2 are built here; type 1 data comes from its renderer.
        if (level == 0 && vertices == null) buildVertices(0);
        if (level == 2 && vertexBuffer == null) {
            buildVertexBuffer(2);
            computeFaceNormals();
            buildNormalBuffer(null);
            // Must be set before buildTexCoords, which reads it.
            texCoordMode = 2;
            buildTexCoords(null);
        }
    }

    /** Builds the software renderer's Vertex list from the vertex data. */
    public final void buildVertices(int mode) {
        int[] d = vertexData.data, normals = vertexNormals();
        int n = vertexData.length / 3;
        vertices = new ObjectList(n, "Face.vertices");
        for (int i = 0, j = vertexData.offset; i < n; i++) {
            Vertex v = new Vertex();
            v.x = d[j++];
            v.y = d[j++];
            v.z = d[j++];
            v.normalX = normals[i * 3];
            v.normalY = normals[i * 3 + 1];
            v.normalZ = normals[i * 3 + 2];
            if (texCoords != null) {
                v.texU = texCoords[i * 2];
                v.texV = texCoords[i * 2 + 1];
            }
            vertices.add(v);
        }
    }

    /** Fills vertexColors from a grey light straight above the face. */
    public final void computeLighting() {
        // A face cannot reach its render target's lights, so a grey sun straight above lights it,
        // over a quarter of ambient. Normals point to the back side, so an upward face has y < 0.
        int[] normals = vertexNormals();
        vertexColors = new int[normals.length / 3];
        for (int i = 0; i < vertexColors.length; i++) {
            int light = -normals[i * 3 + 1];
            // 64 ambient plus up to 191 from the light gives at most 255; 0x010101 copies it to
            // all three channels. light 65536 gives 0xFFFFFF, light 32768 gives 159 grey.
            vertexColors[i] = (64 + (light > 0 ? light * 191 >> 16 : 0)) * 0x010101;
        }
    }

    private static ByteBuffer newBuffer(int bytes) {
        // Native byte order in a direct buffer, as GL reads it.
        return ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder());
    }

    public final void buildVertexBuffer(int mode) {
        int[] d = vertexData.data;
        // Positions stay 16.16 fixed point, 4 bytes an int.
        vertexBuffer = newBuffer(vertexData.length * 4);
        for (int i = vertexData.offset, end = i + vertexData.length; i < end; i++) vertexBuffer.putInt(d[i]);
        // Rewound so readers start at the first value.
        vertexBuffer.position(0);
        triangleCount = faces.size;
        // Three shorts of 2 bytes a triangle; an index above 65535 keeps only its low 16 bits.
        indexBuffer = newBuffer(triangleCount * 6);
        for (int i = 0; i < triangleCount; i++) {
            FaceIndices f = (FaceIndices) faces.get(i);
            indexBuffer.putShort((short) f.index0);
            indexBuffer.putShort((short) f.index1);
            indexBuffer.putShort((short) f.index2);
        }
        indexBuffer.position(0);
    }

    public final void computeFaceNormals() {
        faceNormals = new int[faces.size * 3];
        for (int i = 0, j = 0; i < faces.size; i++) {
            FaceIndices f = (FaceIndices) faces.get(i);
            faceNormals[j++] = f.normalX;
            faceNormals[j++] = f.normalY;
            faceNormals[j++] = f.normalZ;
        }
    }

    public final void buildNormalBuffer(int[] work) {
        int[] normals = vertexNormals();
        normalBuffer = newBuffer(normals.length * 4);
        // GL lights the side its normal points to: the front, opposite the stored normals
        for (int i = 0; i < normals.length; i++) normalBuffer.putInt(-normals[i]);
        normalBuffer.position(0);
    }

    /** Builds texCoordBuffer for texCoordMode: 2 the mapping coordinates, 3 environment ones. */
    public final void buildTexCoords(int[] work) {
        // Two coordinates per vertex.
        int count = vertexData.length / 3 * 2;
        // A buffer that already exists is reused at its first size.
        if (texCoordBuffer == null) texCoordBuffer = newBuffer(count * 4);
        texCoordBuffer.position(0);
        // Environment coordinates map the front normal's x and y from -1..1 onto 0..1
        int[] normals = texCoordMode == 3 ? vertexNormals() : null;
        for (int i = 0; i < count; i++) {
            // The front normal's x or y, -65536..65536, maps onto 0..65536. A back normal x of
            // -65536 gives 65536, which is 1.0. i / 2 * 3 + i % 2 picks x, then y, of vertex i /
            // 2.
            texCoordBuffer.putInt(normals != null ? 32768 - (normals[i / 2 * 3 + i % 2] >> 1)
                    : texCoords != null ? texCoords[i] : 0);
        }
        texCoordBuffer.position(0);
    }
}
