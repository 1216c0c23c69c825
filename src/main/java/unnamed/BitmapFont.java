package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A font of the device in a colour, with an outline colour, as a layout names it.
 */
public final class BitmapFont {
    public BitmapFont(int size, int style, int color, int outlineColor) { }
    /** Draws text inside the box; valign and halign are lcdui anchors (TOP, HCENTER, ...). */
    public final void drawText(Graphics g, int x, int y, int width, int height, TextBuffer text, int valign, int halign) { }
}
