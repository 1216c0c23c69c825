package unnamed;

/**
 * A textured rectangle of columns x rows squares of the given size, centred on 0 in the x/y plane,
 * as a one-face scene group. Set state 2 to turn it to the camera; its face's scale then sizes it.
 */
public final class BillboardMesh extends SceneGroup {
    private final Face face = new Face();

    public BillboardMesh(float size, int columns, int rows, int mode, Texture texture, Texture alphaTexture, boolean flip) {
        this.mode = mode;
        // Half extents in 16.16
        int w = (int) (size * columns * 32768), h = (int) (size * rows * 32768);
        VertexData data = new VertexData();
        // Corners run counter-clockwise from the bottom left.
        data.data = new int[] {-w, -h, 0, w, -h, 0, w, h, 0, -w, h, 0};
        data.length = 12;
        face.vertexData = data;
        // Texture row 0 is the image's top, at +y unless flipped
        int top = flip ? 65536 : 0, bottom = 65536 - top;
        // Texture coordinates are 16.16 too: 65536 is the texture's full width or height.
        face.texCoords = new int[] {0, bottom, 65536, bottom, 65536, top, 0, top};
        face.faces = new ObjectList(2, "BillboardMesh.faces");
        face.faces.add(triangle(0, 1, 2));
        face.faces.add(triangle(0, 2, 3));
        Material material = new Material();
        material.texture = texture;
        // An alpha texture that is the colour texture itself is not set again as the alpha.
        if (alphaTexture != texture) material.alphaTexture = alphaTexture;
        material.doubleSided = true;
        face.material = material;
        addMaterial("billboard", material);
        addObject("billboard", face);
    }

    private static FaceIndices triangle(int a, int b, int c) {
        FaceIndices t = new FaceIndices();
        t.index0 = a;
        t.index1 = b;
        t.index2 = c;
        // (v1 - v0) x (v2 - v0) of both triangles points along +z
        t.normalZ = 65536;
        return t;
    }

    public final Face getRootFace() {
        return face;
    }

    /** Prepares the face for drawing: its bounds and the group's culling radius. */
    public final void initialize() {
        Vector3 min = new Vector3(), max = new Vector3();
        face.getBounds(min, max);
        face.restAxis.setFromTo(max, min);
        face.restPosition.setSum(max, min);
        face.restPosition.scale(0.5f);
        // The culling radius is half the diagonal of the face's bounds.
        face.boundingRadius = face.restAxis.length() * 0.5f;
        scale = face.boundingRadius;
    }
}
