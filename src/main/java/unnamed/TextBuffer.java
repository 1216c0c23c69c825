package unnamed;

/**
 * Mutable text that is reused instead of creating Strings. Delimiter characters (none by default)
 * are skipped by readInt and trimmed from both ends by toString.
 */
public final class TextBuffer {
    private static final char[] EMPTY = new char[0];
    /**
     * All buffers share one empty array until the first append grows it; dispose goes back to it.
     */
    char[] chars = EMPTY;
    int length;
    String delimiters = "";
    /** Where the next readInt starts. */
    private int readPos;

    public static TextBuffer create() { return new TextBuffer(); }
    public final void setString(String s) {
        clear();
        append(s);
    }
    public final void append(String s) {
        int n = s.length();
        ensure(length + n);
        s.getChars(0, n, chars, length);
        length += n;
    }
    public final void append(TextBuffer t) { append(t.chars, 0, t.length); }
    /** Appends the value with one decimal, e.g. 12.3. */
    public final void appendFloat(float f) {
        // Rounded to tenths, so 30.499998 (from 305 * 0.1f) still reads 30.5
        int tenths = (int) ((f < 0 ? -f : f) * 10 + 0.5f);
        // No sign when the value rounds to zero, so -0.04 reads 0.0, not -0.0.
        if (f < 0 && tenths != 0) appendChar('-');
        appendInt(tenths / 10);
        appendChar('.');
        // tenths is never negative here, so this is always a digit.
        appendChar((char) ('0' + tenths % 10));
    }
    /** Replaces the text by the decimal value. */
    public final void setInt(int i) {
        clear();
        appendInt(i);
    }
    public final void setLength(int length) {
        ensure(length);
        // Lengthening shows whatever chars the array already holds past the old length.
        this.length = length;
    }
    public final int length() { return length; }
    public final void clear() {
        length = 0;
        readPos = 0;
    }
    public final void dispose() {
        chars = EMPTY;
        clear();
    }
    public final void setDelimiters(String delimiters) {
        this.delimiters = delimiters;
        // Reading starts again from the front under the new delimiters.
        readPos = 0;
    }
    /** Skips delimiters and reads a decimal or 0x-prefixed hex int; 0 when none. */
    public final int readInt() {
        int i = readPos;
        while (i < length && isDelimiter(chars[i])) i++;
        // The minus must come right after the delimiters.
        boolean negative = i < length && chars[i] == '-';
        if (negative) i++;
        int radix = 10;
        // The 0x prefix needs at least one char after the 0 to be seen.
        if (i + 1 < length && chars[i] == '0' && (chars[i + 1] == 'x' || chars[i + 1] == 'X')) {
            radix = 16;
            i += 2;
        }
        int value = 0;
        for (int d; i < length && (d = Character.digit(chars[i], radix)) >= 0; i++) value = value * radix + d;
        // The next read resumes at the first non-digit, e.g. "12,7" with delimiter ',' reads 12
        // and then 7.
        readPos = i;
        return negative ? -value : value;
    }
    /** The whole text as a decimal int; 0 when it is not one. */
    public final int parseInt() {
        int begin = trimStart(), end = trimEnd(begin);
        boolean negative = begin < end && chars[begin] == '-';
        int i = negative ? begin + 1 : begin, value = 0;
        // An empty text or a lone '-' gives 0.
        if (i == end) return 0;
        for (; i < end; i++) {
            int d = Character.digit(chars[i], 10);
            // Any other char inside the trimmed text makes the whole value 0, e.g. "1 2" with no
            // delimiters.
            if (d < 0) return 0;
            value = value * 10 + d;
        }
        return negative ? -value : value;
    }
    /** Like String.compareTo against s. */
    public final int compareText(String s) {
        int n = Math.min(length, s.length());
        for (int i = 0; i < n; i++) {
            // Delimiters are not trimmed here; the raw text is compared.
            if (chars[i] != s.charAt(i)) return chars[i] - s.charAt(i);
        }
        // A text that is a prefix of the other sorts first.
        return length - s.length();
    }
    public final boolean equalsText(String s) { return length == s.length() && compareText(s) == 0; }
    public final int indexOf(String s) {
        int n = s.length();
        // An empty s is found at 0.
        for (int i = 0; i + n <= length; i++) {
            int j = 0;
            while (j < n && chars[i + j] == s.charAt(j)) j++;
            if (j == n) return i;
        }
        return -1;
    }
    /** A new buffer with the text from begin on. */
    public final TextBuffer substring(int begin) { return part(begin, length); }
    /** The text from begin to end, clamped to the length. */
    public final String slice(int begin, int end) {
        end = Math.min(end, length);
        // A begin past the end gives an empty String.
        begin = Math.min(begin, end);
        return new String(chars, begin, end - begin);
    }
    public final void replace(char from, char to) {
        for (int i = 0; i < length; i++) {
            if (chars[i] == from) chars[i] = to;
        }
    }
    public final String toString() {
        int begin = trimStart();
        return new String(chars, begin, trimEnd(begin) - begin);
    }

    /** A new buffer holding chars[begin .. end - 1], with the same delimiters. */
    final TextBuffer part(int begin, int end) {
        TextBuffer t = new TextBuffer();
        // The part shares this buffer's delimiters string.
        t.delimiters = delimiters;
        t.append(chars, begin, end - begin);
        return t;
    }
    final int trimStart() {
        int i = 0;
        while (i < length && isDelimiter(chars[i])) i++;
        return i;
    }
    final int trimEnd(int begin) {
        int i = length;
        while (i > begin && isDelimiter(chars[i - 1])) i--;
        return i;
    }
    private boolean isDelimiter(char c) { return delimiters.indexOf(c) >= 0; }
    private void append(char[] src, int begin, int n) {
        ensure(length + n);
        System.arraycopy(src, begin, chars, length, n);
        length += n;
    }
    private void appendChar(char c) {
        ensure(length + 1);
        chars[length++] = c;
    }
    private void appendInt(int i) {
        // Widened to long so that Integer.MIN_VALUE can be negated.
        long v = i;
        if (v < 0) {
            appendChar('-');
            v = -v;
        }
        int start = length;
        do {
            appendChar((char) ('0' + v % 10));
            v /= 10;
        } while (v != 0);
        // The digits came out lowest first
        for (int a = start, b = length - 1; a < b; a++, b--) {
            char c = chars[a];
            chars[a] = chars[b];
            chars[b] = c;
        }
    }
    private void ensure(int capacity) {
        if (capacity > chars.length) {
            // Grows to at least twice the old size plus 8, so appends one char at a time go 0, 8,
            // 24.
            char[] grown = new char[Math.max(capacity, chars.length * 2 + 8)];
            // Only the used length is copied.
            System.arraycopy(chars, 0, grown, 0, length);
            chars = grown;
        }
    }
}
