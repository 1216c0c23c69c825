package unnamed;

/**
 * Linear fog from start to end in the given colour.
 */
public final class Fog {
    /**
     * Fog grows linearly from none at start to full colour at end.
     */
    public float start, end;
    public int color;
}
