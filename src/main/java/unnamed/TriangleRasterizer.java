package unnamed;

/**
 * Fills the triangles SoftwareRenderer hands over (vertexA, vertexB, vertexC, projected) into the
 * output frame's pixels. The renderer's scanBuffer is the depth buffer: it holds 1/z, which is
 * linear on the screen, so the depth test is exact; the other values (texture coordinates, light,
 * environment coordinates) are interpolated affinely.
 */
public final class TriangleRasterizer {
    public FrameOutput output;
    public boolean opaquePass;
    public Vertex vertexA, vertexB, vertexC;
    public int normalX, normalY, normalZ;

    /** 1/z of a depth of one unit; 1/z of a 16.16 depth d is ONE_OVER_Z / d. */
    private static final int DEPTH_ONE = 1 << 22;
    /**
     * A viewZ of 1.0 (65536) gives 2^38 / 2^16 = 2^22, DEPTH_ONE.
     */
    private static final long ONE_OVER_Z = 1L << 38;
    /** The values kept per corner: 16.16 screen x, 1/z, texture u and v, light r, g and b, environment u and v. */
    private static final int X = 0, Z = 1, U = 2, V = 3, R = 4, G = 5, B = 6, EU = 7, EV = 8, COUNT = 9;

    private SoftwareRenderer renderer;
    private int[] depth;
    private Material material;
    /** The sampled colour map (the environment map in lighting mode 5) and the alpha map. */
    private FrameOutput texture, alphaMap;
    private int color, opacity, fogColor, fogStart, fogRange;
    private boolean lit, envMapped, fogOn, fogged;
    private final int[][] corners = new int[3][COUNT];
    private final int[] left = new int[COUNT], right = new int[COUNT], start = new int[COUNT], step = new int[COUNT];

    public TriangleRasterizer(SoftwareRenderer renderer) {
        this.renderer = renderer;
    }

    public final void begin(FrameOutput frame) {
        output = frame;
        depth = renderer.scanBuffer;
        // 0 stands for nothing drawn yet, so any positive 1/z passes the z > depth test.
        for (int i = depth.length - 1; i >= 0; i--) depth[i] = 0;
    }

    public final void end() {
        output.dirty = true;
    }

    public final void setMaterial(Material material) {
        this.material = material;
        // Then the bump texture is sampled with the environment coordinates.
        envMapped = material.lightingMode == 5 && material.bump != null;
        Texture map = envMapped ? material.bump : material.texture;
        texture = map != null ? map.getFrame() : null;
        alphaMap = material.alphaTexture != null ? material.alphaTexture.getFrame() : null;
        color = material.color & 0xFFFFFF;
        // A transparency of 0 gives full opacity, 255.
        opacity = 255 - material.transparency;
        lit = material.lightingMode > 2 && renderer.target.lightingEnabled;
    }

    public final void setFace(Face face) {
        Fog fog = renderer.target.fog;
        fogOn = face.fogEnabled && fog != null;
        if (fogOn) {
            fogColor = face.fogColor == -1 ? fog.color : face.fogColor;
            fogStart = (int) fog.start;
            // At least 1, so the fog division never divides by zero when end is not past start.
            fogRange = Math.max(1, (int) (fog.end - fog.start));
        }
    }

    public final void drawTriangle() {
        Vertex a = vertexA, b = vertexB, c = vertexC, t;
        // Order the corners from top to bottom
        if (b.screenY < a.screenY) { t = a; a = b; b = t; }
        if (c.screenY < b.screenY) { t = b; b = c; c = t; }
        if (b.screenY < a.screenY) { t = a; a = b; b = t; }
        // A triangle of zero height draws nothing.
        if (a.screenY == c.screenY) return;
        int[] top = corners[0], mid = corners[1], bottom = corners[2];
        load(a, top);
        load(b, mid);
        load(c, bottom);
        // Fog is worked out per pixel only when some corner lies past fogStart.
        fogged = fogOn && Math.max(a.depth, Math.max(b.depth, c.depth)) > fogStart;
        // Rows run from the top corner's row up to, but not including, the bottom corner's row,
        // kept inside the frame.
        for (int y = Math.max(a.screenY, 0), end = Math.min(c.screenY, output.height); y < end; y++) {
            edge(top, a.screenY, bottom, c.screenY, y, left);
            // When top and mid share a row, y is never below b.screenY, so edge never divides by
            // zero.
            if (y < b.screenY) edge(top, a.screenY, mid, b.screenY, y, right);
            else edge(mid, b.screenY, bottom, c.screenY, y, right);
            // The long edge may lie on either side.
            if (left[X] <= right[X]) span(y, left, right);
            else span(y, right, left);
        }
    }

    private void load(Vertex v, int[] corner) {
        corner[X] = v.screenX << 16;
        // viewZ is raised to at least 1 so the division cannot fail.
        corner[Z] = (int) (ONE_OVER_Z / Math.max(v.viewZ, 1));
        corner[U] = v.texU + material.textureOffsetU;
        corner[V] = v.texV + material.textureOffsetV;
        // 0..254 to 16.16 of the map
        corner[EU] = v.envU * 257;
        corner[EV] = v.envV * 257;
        if (lit) {
            int[] diffuse = renderer.colorBuffer.diffuse;
            int light;
            if (material.specular) {
                // The renderer hands over the face normal for specular materials
                int i = tableIndex(normalX * 127 >> 16, normalY * 127 >> 16);
                light = saturate(diffuse[i], renderer.colorBuffer.specular[i]);
            } else {
                // Environment coordinates are the world normal's x and y, as the tables are indexed
                light = diffuse[tableIndex(v.envU - 127, v.envV - 127)];
            }
            // Channels are kept in 16.16 so interpolation keeps the fraction.
            corner[R] = (light >> 16 & 0xFF) << 16;
            corner[G] = (light >> 8 & 0xFF) << 16;
            corner[B] = (light & 0xFF) << 16;
        }
    }

    /** The 64 x 64 table entry of a normal's x and y in -127..127. */
    private static int tableIndex(int x, int y) {
        // Four units to an entry: x = -127 gives column 0 and x = 127 gives 254 >> 2 = 63.
        return ((y + 127 >> 2) & 63) << 6 | ((x + 127 >> 2) & 63);
    }

    private static int saturate(int a, int b) {
        return Math.min(255, (a >> 16 & 0xFF) + (b >> 16 & 0xFF)) << 16
                | Math.min(255, (a >> 8 & 0xFF) + (b >> 8 & 0xFF)) << 8 | Math.min(255, (a & 0xFF) + (b & 0xFF));
    }

    /** The values on the edge from p (row py) to q (row qy) at row y. */
    private static void edge(int[] p, int py, int[] q, int qy, int y, int[] out) {
        // The product is taken as a long so the difference times the rows cannot overflow.
        for (int k = 0; k < COUNT; k++) out[k] = p[k] + (int) ((long) (q[k] - p[k]) * (y - py) / (qy - py));
    }

    private static int sample(FrameOutput f, int u, int v) {
        // Only the low 16 bits count, so coordinates repeat: u = 0x18000 samples half the width.
        return f.pixels[f.offset + ((v & 0xFFFF) * f.height >> 16) * f.width + ((u & 0xFFFF) * f.width >> 16)];
    }

    /** Fills the pixels of row y whose centres lie from l to r. */
    private void span(int y, int[] l, int[] r) {
        // Rounding up takes the first pixel at or after each edge: an edge at 2.25 starts at pixel
        // 3.
        int width = output.width, x0 = Math.max(0, l[X] + 0xFFFF >> 16), x1 = Math.min(width, r[X] + 0xFFFF >> 16);
        if (x0 >= x1) return;
        // x0 < x1 means r[X] > l[X], so dx is never 0; from is the 16.16 distance from l to the
        // first pixel.
        long dx = r[X] - l[X], from = ((long) x0 << 16) - l[X];
        for (int k = Z; k < COUNT; k++) {
            step[k] = (int) (((long) (r[k] - l[k]) << 16) / dx);
            // Division truncates toward l[k], so the values stay between the ends
            start[k] = l[k] + (int) (step[k] * from / 65536);
        }
        int z = start[Z], u = start[U], v = start[V], lr = start[R], lg = start[G], lb = start[B], eu = start[EU], ev = start[EV];
        int[] pixels = output.pixels, depth = this.depth;
        for (int i = y * width + x0, end = y * width + x1; i < end; i++) {
            if (z > depth[i]) {
                int c = color, alpha = opacity;
                if (texture != null) {
                    c = envMapped ? sample(texture, eu, ev) : sample(texture, u, v);
                    // A texel alpha of 255 keeps alpha unchanged: alpha * 256 >> 8.
                    if (texture.hasAlpha) alpha = alpha * ((c >>> 24) + 1) >> 8;
                }
                if (alphaMap != null) {
                    // Grey alpha maps carry the alpha in their brightness, others in the alpha byte
                    int m = sample(alphaMap, u, v);
                    // Opaque white gives (255 * 255 + 255 >> 8) + 1 = 256 and keeps alpha.
                    alpha = alpha * (((m >>> 24) * (m & 0xFF) + 255 >> 8) + 1) >> 8;
                }
                // Takes the integer part of each 16.16 channel back into RGB.
                if (lit) c = ColorUtil.modulate(c, lr & 0xFF0000 | lg >> 8 & 0xFF00 | lb >>> 16);
                if (fogged) {
                    // z > depth[i] >= 0 here, so z is never 0; DEPTH_ONE / z turns 1/z back into
                    // depth units.
                    int f = (DEPTH_ONE / z - fogStart) * 255 / fogRange;
                    if (f > 0) c = ColorUtil.blend(fogColor, c, Math.min(f, 255));
                }
                // The opaque pass draws alpha 128 and up with depth; the other pass writes depth
                // only at full alpha.
                if (opaquePass ? alpha >= 128 : alpha >= 255) {
                    pixels[i] = c;
                    depth[i] = z;
                } else if (!opaquePass && alpha > 0) {
                    // Transparent faces come farthest first; they leave the depth as it is
                    pixels[i] = ColorUtil.blend(c, pixels[i], alpha);
                }
            }
            // Values step even over rejected pixels, so they stay in line with x.
            z += step[Z]; u += step[U]; v += step[V];
            lr += step[R]; lg += step[G]; lb += step[B];
            eu += step[EU]; ev += step[EV];
        }
    }

    public final void dispose() {
        output = null;
        depth = null;
        material = null;
        texture = alphaMap = null;
        vertexA = vertexB = vertexC = null;
    }
}
