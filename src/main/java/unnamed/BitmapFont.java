package unnamed;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

/**
 * A font of the device in a colour, with an outline colour, as a layout names it.
 */
public final class BitmapFont {
    final Font font;
    final int color, outlineColor;

    public BitmapFont(int size, int style, int color, int outlineColor) {
        // Size and style are lcdui Font constants; the face is always proportional.
        font = Font.getFont(Font.FACE_PROPORTIONAL, style, size);
        this.color = color;
        this.outlineColor = outlineColor;
    }

    /** Draws text inside the box; valign and halign are lcdui anchors (TOP, HCENTER, ...). */
    public final void drawText(Graphics g, int x, int y, int width, int height, TextBuffer text, int valign, int halign) {
        draw(g, x, y, width, height, text.toString(), valign, halign, color, outlineColor);
    }

    /**
     * Draws the lines (\n) of s in the given colours; a line's tab separated cells each get an
     * equal column of the box.
     */
    final void draw(Graphics g, int x, int y, int width, int height, String s, int valign, int halign, int color, int outline) {
        // Wrapping is done only when the whole text is wider than the box.
        if (font.stringWidth(s) > width) {
            s = wrap(s, width);
        }
        int lineHeight = font.getHeight();
        int lines = 1;
        // n newlines make n + 1 lines.
        for (int i = s.indexOf('\n'); i != -1; i = s.indexOf('\n', i + 1)) {
            lines++;
        }
        int top = y;
        if (valign == Graphics.VCENTER) {
            top += (height - lines * lineHeight) / 2;
        } else if (valign == Graphics.BOTTOM) {
            top += height - lines * lineHeight;
        }
        g.setFont(font);
        // start may equal the length, so a text that ends with a newline gets an empty last line.
        for (int start = 0; start <= s.length(); top += lineHeight) {
            int end = s.indexOf('\n', start);
            if (end == -1) {
                end = s.length();
            }
            String line = s.substring(start, end);
            start = end + 1;
            int cells = 1;
            for (int i = line.indexOf('\t'); i != -1; i = line.indexOf('\t', i + 1)) {
                cells++;
            }
            // Example: a width of 240 with two tabs gives three cells of 80 pixels.
            int cellWidth = width / cells;
            for (int cell = 0, from = 0; cell < cells; cell++) {
                int to = line.indexOf('\t', from);
                if (to == -1) {
                    to = line.length();
                }
                int left = x + cell * cellWidth;
                // The anchor point is the cell's left edge, centre or right edge, following
                // halign.
                int ax = halign == Graphics.HCENTER ? left + cellWidth / 2 : halign == Graphics.RIGHT ? left + cellWidth : left;
                drawString(g, line.substring(from, to), ax, top, halign | Graphics.TOP, color, outline);
                from = to + 1;
            }
        }
    }

    /** Breaks the lines without cells that are wider than width at their last space that fits. */
    private String wrap(String s, int width) {
        StringBuffer out = new StringBuffer();
        int lineStart = 0, lastSpace = -1;
        for (int i = 0; i < s.length(); i++) {
            char c = s.charAt(i);
            out.append(c);
            if (c == '\n' || c == '\t') {
                // Cells are laid out in columns, never wrapped
                lineStart = c == '\n' ? i + 1 : s.length();
                lastSpace = -1;
            } else if (c == ' ') {
                lastSpace = i;
            } else if (lastSpace > lineStart && font.substringWidth(s, lineStart, i + 1 - lineStart) > width) {
                // A space becomes the newline, so indexes in s and out stay the same.
                out.setCharAt(lastSpace, '\n');
                lineStart = lastSpace + 1;
                lastSpace = -1;
            }
        }
        return out.toString();
    }

    private static void drawString(Graphics g, String s, int x, int y, int anchor, int color, int outline) {
        // The outline is four copies shifted one pixel each way, with the text drawn over them.
        // Equal colours skip the outline.
        if (outline != color) {
            g.setColor(outline);
            g.drawString(s, x - 1, y, anchor);
            g.drawString(s, x + 1, y, anchor);
            g.drawString(s, x, y - 1, anchor);
            g.drawString(s, x, y + 1, anchor);
        }
        g.setColor(color);
        g.drawString(s, x, y, anchor);
    }
}
