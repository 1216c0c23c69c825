package unnamed;

/**
 * One sound from the jar through an MMAPI Player. state: 0 not prepared, 1 prepared, 2 playing.
 */
public final class Sound {
    public String name;
    public int state;
    public Sound(String path, String name) { }
    /** Realizes and prefetches the player; state becomes 1. */
    public final void prepare() { }
    public final void play() { }
    /** Length in seconds, 0 when unknown. */
    public final float getDuration() { return 0; }
}
