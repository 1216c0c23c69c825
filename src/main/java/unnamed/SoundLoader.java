package unnamed;

/**
 * Loads sounds of a scene and releases them together.
 */
public final class SoundLoader {
    public final Sound load(String path, String name, boolean prepare) { return null; }
    public final void clear() { }
}
