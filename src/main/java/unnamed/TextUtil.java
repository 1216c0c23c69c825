package unnamed;

/**
 * Text helpers over TextBuffer.
 */
public final class TextUtil {
    /** Splits at each separator; the parts keep text's delimiters. An empty text gives no parts. */
    public static TextBuffer[] split(TextBuffer text, char separator) { return null; }
}
