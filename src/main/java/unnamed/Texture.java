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

    private int current;
    private float elapsed;
    /** The unfaded pixels of each frame, kept from the first setFade on. */
    private int[][] original;

    /** One blank frame. */
    public Texture(int width, int height, boolean hasAlpha) {
        this(null, new FrameOutput[] {new FrameOutput(width, height, hasAlpha)}, null);
    }

    public Texture(String name, FrameOutput[] frames, float[] delays) {
        this.name = name;
        this.frames = frames;
        this.delays = delays;
        frameCount = frames.length;
        // frames must hold at least one frame.
        image = frames[0];
    }

    public final FrameOutput getFrame() { return image; }

    public final void setFrame(int index) {
        // The delay of the new frame is timed from zero.
        elapsed = 0;
        show(index);
    }

    private void show(int index) {
        current = index;
        image = frames[index];
        // The listener hears of every change, setFrame included.
        if (listener != null) listener.onMovieFrame(this, index);
    }

    /** Advances an animated texture by dt seconds. */
    public final void update(float dt) {
        // One frame never animates.
        if (frameCount < 2) return;
        elapsed += dt;
        // The listener may dispose this texture (frames null) when it is told of a frame.
        while (frames != null && (loop || current < frameCount - 1)) {
            // A missing or non-positive delay counts as 0.1 s, so a zero delay cannot keep this
            // loop going forever.
            float delay = delays != null && delays[current] > 0 ? delays[current] : 0.1f;
            if (elapsed < delay) return;
            // The remainder is kept, so one long dt can step several frames: 0.25 s over 0.1 s
            // delays steps two and leaves 0.05.
            elapsed -= delay;
            show((current + 1) % frameCount);
        }
    }

    /** Rescales every frame to width x height. */
    public final void scaleTo(int width, int height) {
        for (int f = 0; f < frameCount; f++) {
            FrameOutput frame = frames[f];
            int[] src = frame.pixels;
            int[] dst = new int[width * height];
            int i = 0;
            for (int y = 0; y < height; y++) {
                // Nearest source row; shrinking 4 rows to 2 takes rows 0 and 2.
                int row = frame.offset + y * frame.height / height * frame.width;
                for (int x = 0; x < width; x++) dst[i++] = src[row + x * frame.width / width];
            }
            frame.pixels = dst;
            frame.offset = 0;
            frame.width = width;
            frame.height = height;
            frame.count = dst.length;
            frame.updateImage();
        }
        // The kept copies have the old size; the next setFade copies the scaled pixels.
        original = null;
    }

    /** Darkens the frames toward black by fade (0 none, 1 black). */
    public final void setFade(float fade) {
        if (original == null) original = new int[frameCount][];
        // k is 256 at fade 0 and 0 at fade 1; 0.5 gives 128 and halves each channel.
        int k = (int) ((1 - fade) * 256);
        for (int f = 0; f < frameCount; f++) {
            FrameOutput frame = frames[f];
            // Frames whose pixels were released after upload cannot change any more.
            if (frame.pixels == null) continue;
            // The copy is made once, so each fade starts from the unfaded pixels instead of
            // darkening further.
            if (original[f] == null) {
                original[f] = new int[frame.count];
                System.arraycopy(frame.pixels, frame.offset, original[f], 0, frame.count);
            }
            int[] src = original[f];
            for (int i = 0; i < frame.count; i++) {
                int p = src[i];
                // The alpha byte is kept as it was.
                frame.pixels[frame.offset + i] = (p & 0xFF000000) | ((p >> 16 & 0xFF) * k >> 8 << 16)
                        | ((p >> 8 & 0xFF) * k >> 8 << 8) | ((p & 0xFF) * k >> 8);
            }
            frame.dirty = true;
        }
    }

    /**
     * Drops what was uploaded of the frames; the pixels stay, so a label's texture can be drawn
     * into and uploaded again.
     */
    public final void dispose() {
        for (int i = 0; i < frameCount; i++) {
            frames[i].texture = null;
            frames[i].textureId = 0;
        }
        listener = null;
    }
}
