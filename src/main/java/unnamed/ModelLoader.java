package unnamed;

/**
 * Loads 3DS models from the jar into scene groups, fitted to the given size.
 */
public final class ModelLoader {
    public final SceneGroup load(String path, String name, float size, ImageLoader images) { return null; }
    /** include/exclude are space-separated object names measured by fitToSize. */
    public final SceneGroup load(String path, String name, float size, ImageLoader images, String includeNames, String excludeNames) { return null; }
}
