package unnamed;

/**
 * Measures frame times for the FPS label.
 */
public final class FrameTimer {
    /** Counts a frame of dt seconds. */
    public final void update(float dt) { }
    public final float getFps() { return 0; }
}
