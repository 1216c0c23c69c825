package unnamed;

/**
 * Told each time an animated texture shows a new frame.
 */
public interface MovieListener {
    /**
     * currentFrame is the index of the frame now shown.
     */
    public void onMovieFrame(Texture movie, int currentFrame);
}
