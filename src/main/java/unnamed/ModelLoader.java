/*
 * Parses a 3DS file from the jar into a SceneGroup. readChunks walks the nested chunk tree through
 * u8-based readers that keep pos, the count of bytes consumed, so each chunk's end can be tested;
 * a vertex chunk starts a new Face that later face, material-group and mapping chunks fill, while
 * material chunks build Materials registered by name. Because faces may name materials read later,
 * face-name pairs wait in faceMaterials until parsing ends. The group is then sized by fitToSize,
 * normals are computed and each Face gets an identity transform. Parse state lives in fields, so
 * one load runs at a time.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Vector;

/**
 * Loads 3DS models from the jar into scene groups, fitted to the given size.
 */
public final class ModelLoader {
    // Parse state of the model being read; the loader is shared but loads one model at a time.
    private DataInputStream in;
    /**
     * Every read goes through u8 or skip, so this stays equal to the file offset that chunk ends
     * are compared with.
     */
    private int pos;
    private String path;
    private ImageLoader images;
    private SceneGroup group;
    /**
     * The Face from the latest vertex chunk; face, material-group and mapping chunks write into
     * it.
     */
    private Face face;
    private String objectName;
    private Material material;
    /**
     * 0xA200 or 0xA210: tells the following file-name chunk whether it holds the texture or the
     * alpha texture.
     */
    private int mapChunk;
    /** Faces and the name of their first material, resolved once every material is read. */
    private Vector faceMaterials = new Vector();

    public final SceneGroup load(String path, String name, float size, ImageLoader images) {
        return load(path, name, size, images, null, null);
    }

    /** include/exclude are space-separated object names measured by fitToSize. */
    public final SceneGroup load(String path, String name, float size, ImageLoader images, String includeNames, String excludeNames) {
        if (!path.startsWith("/")) path = "/" + path;
        InputStream stream = getClass().getResourceAsStream(path + name);
        if (stream == null) {
            System.out.println("Can not find model: " + path + name);
            // A missing model is fatal, unlike a missing image.
            throw new RuntimeException(path + name);
        }
        this.path = path;
        this.images = images;
        group = new SceneGroup();
        in = new DataInputStream(stream);
        pos = 0;
        try {
            // The main chunk (0x4D4D) spans the file
            u16();
            // Chunk lengths count from the chunk's own first byte, so the main chunk's length is
            // also the offset where reading stops.
            readChunks(i32());
            in.close();
        } catch (IOException e) {
            throw new RuntimeException(path + name + ": " + e);
        }
        // Pairs sit as face, name, face, name.
        for (int i = 0; i < faceMaterials.size(); i += 2) {
            Face f = (Face) faceMaterials.elementAt(i);
            f.material = group.getMaterial((String) faceMaterials.elementAt(i + 1));
        }
        // Faces without a material still need one: the renderers and collisions read it
        ObjectList objects = group.objects;
        for (int i = 0; i < objects.size; i++) {
            Face f = (Face) objects.get(i);
            if (f.material == null) f.material = new Material();
        }
        // Cleared so the next load starts with no pairs from this one.
        faceMaterials.removeAllElements();
        SceneGroup result = group;
        group = null;
        face = null;
        material = null;
        in = null;
        result.fitToSize(size, includeNames, excludeNames);
        Matrix4 identity = new Matrix4();
        for (int i = 0; i < objects.size; i++) {
            Face f = (Face) objects.get(i);
            computeNormals(f);
            f.applyTransform(identity, true);
        }
        return result;
    }

    /** Reads the chunks up to byte end, descending into the known ones and skipping the rest. */
    private void readChunks(int end) throws IOException {
        while (pos < end) {
            int start = pos;
            int id = u16();
            // A length of 6 means a header with no body.
            int chunkEnd = start + i32();
            switch (id) {
                case 0x3D3D: case 0x4100:
                    readChunks(chunkEnd);
                    break;
                case 0x4000:
                    objectName = string();
                    readChunks(chunkEnd);
                    break;
                case 0x4110: readVertices(); break;
                // The triangle list is followed by subchunks inside the same chunk, such as
                // material groups.
                case 0x4120: readFaces(); readChunks(chunkEnd); break;
                case 0x4130:
                    // Only the first material group counts: one Face per object
                    String materialName = string();
                    if (faceMaterials.indexOf(face) == -1) {
                        faceMaterials.addElement(face);
                        faceMaterials.addElement(materialName);
                    }
                    break;
                case 0x4140: readMapping(); break;
                case 0xAFFF:
                    material = new Material();
                    readChunks(chunkEnd);
                    break;
                // Registers the current Material; property chunks after it still change the same
                // object.
                case 0xA000: group.addMaterial(string(), material); break;
                case 0xA020: material.color = colour(); break;
                case 0xA050:
                    int sub = u16();
                    i32();
                    // Subchunk 0x0031 carries a float percent, any other a short; 25 gives alpha
                    // 255 - 6375 / 100 = 192.
                    material.transparency = sub == 0x0031 ? (int) f32() : u16();
                    material.alpha = 255 - material.transparency * 255 / 100;
                    break;
                case 0xA081: material.doubleSided = true; break;
                case 0xA200: case 0xA210:
                    mapChunk = id;
                    readChunks(chunkEnd);
                    break;
                case 0xA300:
                    // Image files are looked up next to the model and shared through the image
                    // cache.
                    Texture texture = images.load(path, string(), true);
                    if (mapChunk == 0xA200) material.texture = texture;
                    else material.alphaTexture = texture;
                    break;
            }
            // Whatever part of the chunk was not read is skipped; reading past the end gives a
            // negative count, which skip ignores.
            skip(chunkEnd - pos);
        }
    }

    private void readVertices() throws IOException {
        face = new Face();
        group.addObject(objectName, face);
        int count = u16();
        // Three 16.16 fixed-point coordinates per vertex.
        int[] data = new int[count * 3];
        for (int i = 0; i < data.length; i += 3) {
            // 3DS is z up: (x, y, z) becomes (x, z, y)
            data[i] = fixed(f32());
            data[i + 2] = fixed(f32());
            data[i + 1] = fixed(f32());
        }
        VertexData vertices = new VertexData();
        vertices.data = data;
        vertices.length = data.length;
        face.vertexData = vertices;
    }

    private void readFaces() throws IOException {
        int count = u16();
        ObjectList list = new ObjectList(count, "Face.faces");
        for (int i = 0; i < count; i++) {
            FaceIndices triangle = new FaceIndices();
            triangle.index0 = u16();
            triangle.index1 = u16();
            triangle.index2 = u16();
            u16(); // edge flags
            list.add(triangle);
        }
        face.faces = list;
    }

    private void readMapping() throws IOException {
        int[] uv = new int[u16() * 2];
        for (int i = 0; i < uv.length; i += 2) {
            uv[i] = fixed(f32());
            // Image rows run top down, 3DS v runs bottom up
            uv[i + 1] = fixed(1 - f32());
        }
        face.texCoords = uv;
    }

    /** A colour chunk's first subchunk as 0xRRGGBB: 0x0010/0x0013 floats, else bytes. */
    private int colour() throws IOException {
        int sub = u16();
        i32();
        int rgb = 0;
        for (int i = 0; i < 3; i++) {
            // Float components scale and round, so 0.5 gives 128; byte components are used as is,
            // then each is clamped to 0..255.
            int c = sub == 0x0010 || sub == 0x0013 ? (int) (f32() * 255 + 0.5f) : u8();
            // Components shift in as red, green, blue: 1.0, 0.5, 0 give 0xFF8000.
            rgb = rgb << 8 | Math.min(255, Math.max(0, c));
        }
        return rgb;
    }

    /** Each triangle's unit normal, (v1 - v0) x (v2 - v0) in engine space, in 16.16. */
    private static void computeNormals(Face f) {
        int[] p = f.vertexData.data;
        int base = f.vertexData.offset;
        ObjectList list = f.faces;
        // A Face with no triangle list gets no normals.
        for (int i = 0; list != null && i < list.size; i++) {
            FaceIndices t = (FaceIndices) list.get(i);
            int a = base + t.index0 * 3, b = base + t.index1 * 3, c = base + t.index2 * 3;
            // Vertex coordinates are 16.16, but dividing by the length cancels that scale.
            float ux = p[b] - p[a], uy = p[b + 1] - p[a + 1], uz = p[b + 2] - p[a + 2];
            float vx = p[c] - p[a], vy = p[c + 1] - p[a + 1], vz = p[c + 2] - p[a + 2];
            float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
            float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
            // A degenerate triangle has zero length and keeps whatever normal it had.
            if (length > 0) {
                t.normalX = fixed(nx / length);
                t.normalY = fixed(ny / length);
                t.normalZ = fixed(nz / length);
            }
        }
    }

    private static int fixed(float f) {
        // Truncates toward zero: 1.5 gives 98304.
        return (int) (f * 65536);
    }

    private int u8() throws IOException {
        pos++;
        return in.readUnsignedByte();
    }

    private int u16() throws IOException {
        return u8() | u8() << 8;
    }

    private int i32() throws IOException {
        // Low word first; f32 reads float bits the same way.
        return u16() | u16() << 16;
    }

    private float f32() throws IOException {
        return Float.intBitsToFloat(i32());
    }

    private String string() throws IOException {
        StringBuffer text = new StringBuffer();
        // Zero-terminated, one char per byte.
        for (int c; (c = u8()) != 0;) text.append((char) c);
        return text.toString();
    }

    private void skip(int n) throws IOException {
        // pos moves by the bytes actually skipped.
        if (n > 0) pos += in.skipBytes(n);
    }
}
