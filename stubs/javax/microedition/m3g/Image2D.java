// Stand-in for the phone's JSR-184 (M3G) API: keeps what the code hands it, answers what it asks, and draws nothing.
package javax.microedition.m3g;

public class Image2D extends Object3D {
    public static final int ALPHA = 96;
    public static final int LUMINANCE = 97;
    public static final int LUMINANCE_ALPHA = 98;
    public static final int RGB = 99;
    public static final int RGBA = 100;

    private final int format;
    private final int width;
    private final int height;
    private final Object pixels;

    /**
     * Only checks for null; real M3G also rejects a bad format, a non-positive size or an array
     * too short for the pixels.
     */
    public Image2D(int format, int width, int height, byte[] image) {
        if (image == null) {
            throw new NullPointerException();
        }
        this.format = format;
        this.width = width;
        this.height = height;
        this.pixels = image;
    }

    public Image2D(int format, Object image) {
        if (!(image instanceof javax.microedition.lcdui.Image)) {
            throw image == null ? new NullPointerException() : new IllegalArgumentException();
        }
        javax.microedition.lcdui.Image img = (javax.microedition.lcdui.Image) image;
        this.format = format;
        this.width = img.getWidth();
        this.height = img.getHeight();
        this.pixels = img;
    }

    public int getFormat() { return format; }
    public int getWidth() { return width; }
    public int getHeight() { return height; }
}
