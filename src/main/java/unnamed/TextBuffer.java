package unnamed;

/**
 * Mutable text that is reused instead of creating Strings. Delimiter characters (none by default)
 * are skipped by readInt and trimmed from both ends by toString.
 */
public final class TextBuffer {
    public static TextBuffer create() { return new TextBuffer(); }
    public final void setString(String s) { }
    public final void append(String s) { }
    public final void append(TextBuffer t) { }
    /** Appends the value with one decimal, e.g. 12.3. */
    public final void appendFloat(float f) { }
    /** Replaces the text by the decimal value. */
    public final void setInt(int i) { }
    public final void setLength(int length) { }
    public final int length() { return 0; }
    public final void clear() { }
    public final void dispose() { }
    public final void setDelimiters(String delimiters) { }
    /** Skips delimiters and reads a decimal or 0x-prefixed hex int; 0 when none. */
    public final int readInt() { return 0; }
    /** The whole text as a decimal int; 0 when it is not one. */
    public final int parseInt() { return 0; }
    /** Like String.compareTo against s. */
    public final int compareText(String s) { return 0; }
    public final boolean equalsText(String s) { return false; }
    public final int indexOf(String s) { return -1; }
    /** A new buffer with the text from begin on. */
    public final TextBuffer substring(int begin) { return null; }
    /** The text from begin to end, clamped to the length. */
    public final String slice(int begin, int end) { return null; }
    public final void replace(char from, char to) { }
    public final String toString() { return ""; }
}
