package unnamed;

import java.util.Vector;

/**
 * Text helpers over TextBuffer.
 */
public final class TextUtil {
    /** Splits at each separator; the parts keep text's delimiters. An empty text gives no parts. */
    public static TextBuffer[] split(TextBuffer text, char separator) {
        // A text of only delimiters counts as empty too, so a blank "key = " list gives no names
        int begin = text.trimStart(), end = text.trimEnd(begin);
        Vector parts = new Vector();
        // The loop stops once begin reaches end, so "a,b," gives two parts while ",a" gives an
        // empty first part.
        for (int i = begin; begin < end && i <= end; i++) {
            if (i == end || text.chars[i] == separator) {
                parts.addElement(text.part(begin, i));
                begin = i + 1;
            }
        }
        TextBuffer[] result = new TextBuffer[parts.size()];
        parts.copyInto(result);
        return result;
    }
}
