package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A widget of a layout: text, image, button, option or text entry, as its type attribute says.
 */
public class GuiWidget {
    public TextBuffer name = TextBuffer.create();
    public String type;
    public int x, y, width, height;
    public boolean visible = true;
    public boolean focusable;
    public Texture image;
    public int state;
    public int cursor;
    public int textColor;
    public int outlineColor;
    public BitmapFont font;
    /** The layout file a button leads to, or null. */
    public String next;

    public final TextBuffer text() { return null; }
    public final void setText(String s) { }
    public final void setText(TextBuffer t) { }
    /** Draws the widget with its layout at ox, oy. */
    public void paint(Graphics g, int ox, int oy) { }
}
