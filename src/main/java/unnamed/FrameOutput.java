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

    public FrameOutput(int width, int height, boolean hasAlpha) {
        // Only this constructor makes a mutable image, so only such frames have graphics to draw
        // into.
        this(new int[width * height], width, height, hasAlpha);
        image = Image.createImage(width, height);
        graphics = image.getGraphics();
    }

    /** A frame of decoded pixels; its image shows them (with their alpha) and cannot be drawn into. */
    FrameOutput(int[] pixels, int width, int height, boolean hasAlpha) {
        this.pixels = pixels;
        this.width = width;
        this.height = height;
        this.hasAlpha = hasAlpha;
        // The pixels fill the whole array from offset 0, so count is width times height.
        count = width * height;
    }

    /** Rebuilds the image from the pixels, after the pixels were replaced. */
    final void updateImage() {
        // An RGB image cannot be drawn into, so graphics is dropped and clear needs it set again
        // first.
        image = Image.createRGBImage(pixels, width, height, hasAlpha);
        graphics = null;
        dirty = true;
    }

    /** Fills the image (and the pixels) with an opaque colour. */
    public final void clear(int color) {
        graphics.setColor(color);
        graphics.fillRect(0, 0, width, height);
        // The Graphics fill ignores alpha, so the pixel copy is given full alpha to match what is
        // shown.
        color |= 0xFF000000;
        for (int i = offset + count - 1; i >= offset; i--) pixels[i] = color;
        dirty = true;
    }

    /** Drops the pixel memory (and the mask when all) once the frame is uploaded. */
    public final void releasePixels(boolean all) {
        pixels = null;
        if (all) mask = null;
    }

    /** mode 4 adds color to every pixel's rgb (each channel saturating), keeping alpha. */
    public final void setColor(int mode, int color) {
        if (mode != 4) return;
        for (int i = offset + count - 1; i >= offset; i--) {
            int p = pixels[i];
            // Example: pixel 0x80F01020 plus 0x203040 gives 0x80FF4060, red 0xF0 + 0x20 saturating
            // at 255.
            pixels[i] = (p & 0xFF000000) | Math.min((p >> 16 & 0xFF) + (color >> 16 & 0xFF), 255) << 16
                    | Math.min((p >> 8 & 0xFF) + (color >> 8 & 0xFF), 255) << 8 | Math.min((p & 0xFF) + (color & 0xFF), 255);
        }
        dirty = true;
    }
}
