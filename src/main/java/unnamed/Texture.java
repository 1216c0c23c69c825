package unnamed;

/**
 * An image of one or more frames. An animated texture steps its frames by their delays and tells
 * its listener of each new frame.
 */
public final class Texture {
    public String name;
    public FrameOutput[] frames;
    public int frameCount;
    /** The current frame. */
    public FrameOutput image;
    /** Frame delays in seconds, or null. */
    public float[] delays;
    public MovieListener listener;
    public boolean loop = true;
    public int tag;
    public int wrapMode;
    public boolean mutable;
    public boolean fadable;
    public boolean faded;

    /** One blank frame. */
    public Texture(int width, int height, boolean hasAlpha) { }
    public Texture(String name, FrameOutput[] frames, float[] delays) { }
    public final FrameOutput getFrame() { return image; }
    public final void setFrame(int index) { }
    /** Advances an animated texture by dt seconds. */
    public final void update(float dt) { }
    /** Rescales every frame to width x height. */
    public final void scaleTo(int width, int height) { }
    /** Darkens the frames toward black by fade (0 none, 1 black). */
    public final void setFade(float fade) { }
    public final void dispose() { }
}
