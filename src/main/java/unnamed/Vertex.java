package unnamed;

/**
 * One vertex as the software renderer projects it: model position and normal in 16.16, texture
 * coordinates in 16.16, and the view-space, screen and clip values filled in per frame.
 */
public final class Vertex {
    public int x, y, z;
    public int normalX, normalY, normalZ;
    public int texU, texV;
    /**
     * envU and envV are 0..254; the rasterizer scales them by 257 to 16.16.
     */
    public int envU, envV;
    public int viewX, viewY, viewZ;
    /**
     * screenX and screenY are whole pixels.
     */
    public int screenX, screenY, depth;
    public int clipFlags;
}
