package unnamed;

/**
 * Measures frame times for the FPS label.
 */
public final class FrameTimer {
    /** The frame time smoothed over the last frames, in seconds. */
    private float frameTime;

    /** Counts a frame of dt seconds. */
    public final void update(float dt) {
        // A tenth of each new frame keeps the label steady yet follows changes within a second
        frameTime = frameTime == 0 ? dt : frameTime * 0.9f + dt * 0.1f;
    }

    /**
     * Zero before the first frame, so there is no division by zero.
     */
    public final float getFps() { return frameTime > 0 ? 1 / frameTime : 0; }
}
