package unnamed;

/**
 * Properties read from a file in the jar, with keys of the form widget.attribute. Values put after
 * loading are the changed ones; save keeps them in RMS under the file's name and loadFile reads
 * them back over the file's own.
 */
public final class GameSettings {
    public final void loadFile(String path, String name) { }
    /** Saves the changed values to RMS. */
    public final void save() { }
    public final void close() { }
    public final TextBuffer getText(String key) { return null; }
    public final int getInt(String key, int defaultValue) { return defaultValue; }
    public final int getInt(String widget, String attribute, int defaultValue) { return defaultValue; }
    public final int getAttributeInt(String widget, String attribute) { return 0; }
    public final float getFloat(String key, float defaultValue) { return defaultValue; }
    public final boolean getBoolean(String key, boolean defaultValue) { return defaultValue; }
    public final String getString(String key, String defaultValue) { return defaultValue; }
    public final void put(String key, String value) { }
    public final void setAttribute(String widget, String attribute, String value) { }
}
