package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Texture2D;

/**
 * One image of ARGB pixels in pixels[offset .. offset + count - 1], width x height, with an lcdui
 * Image and Graphics to draw into, and the uploads made of it for M3G (texture) and OpenGL ES
 * (textureId).
 */
public final class FrameOutput {
    public int[] pixels;
    public int offset;
    public int count;
    public int width, height;
    public boolean hasAlpha;
    public byte[] mask;
    public Image image;
    public Graphics graphics;
    /** Set when pixels changed after an upload. */
    public boolean dirty;
    public Texture2D texture;
    public int textureId;

    public FrameOutput(int width, int height, boolean hasAlpha) { }
    /** Fills the image (and the pixels) with an opaque colour. */
    public final void clear(int color) { }
    /** Drops the pixel memory (and the mask when all) once the frame is uploaded. */
    public final void releasePixels(boolean all) { }
    /** mode 4 modulates every pixel by color. */
    public final void setColor(int mode, int color) { }
}
