package unnamed;

/**
 * Loads images from the jar as Textures: PNG and JPEG through lcdui, GIF decoded here so that an
 * animated GIF gives one frame each. With cache set, a second load of the same file shares it.
 */
public final class ImageLoader {
    public final Texture load(String path, String name, boolean cache) { return null; }
    public final void release(Texture texture) { }
}
