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

    GuiLayout owner;
    /** Horizontal lcdui anchor of the text. */
    int align = Graphics.HCENTER;
    /** An option widget's choices; selected counts from min. */
    String[] options;
    int selected, min;
    private TextBuffer label = TextBuffer.create();

    public final TextBuffer text() {
        return label;
    }

    public final void setText(String s) {
        label.setString(s);
    }

    public final void setText(TextBuffer t) {
        label.setLength(0);
        label.append(t);
    }

    /** Draws the widget with its layout at ox, oy. */
    public void paint(Graphics g, int ox, int oy) {
        int px = ox + x, py = oy + y;
        // Lit by state 1, as the default listener sets it, or by being the owner's focus.
        boolean lit = state == 1 || (owner != null && owner.focus == this);
        // Text and image widgets get no box.
        boolean boxed = !"text".equals(type) && !"image".equals(type);
        if (boxed) {
            g.setColor(lit ? 0x3050a0 : 0x202840);
            g.fillRect(px, py, width, height);
            g.setColor(lit ? 0xffe000 : 0x8090c0);
            g.drawRect(px, py, width - 1, height - 1);
        }
        if (image != null) {
            FrameOutput frame = image.image;
            // The image is centred, so one larger than the widget spills over equally on each
            // side.
            g.drawRGB(frame.pixels, frame.offset, frame.width, px + (width - frame.width) / 2,
                    py + (height - frame.height) / 2, frame.width, frame.height, frame.hasAlpha);
        }
        // A blinking text (cursor 1) is drawn every other time only
        if (font == null || cursor != 0) {
            return;
        }
        String s = label.toString();
        if ("option".equals(type)) {
            font.draw(g, px + 4, py, width - 8, height, s, Graphics.VCENTER, Graphics.LEFT, textColor, outlineColor);
            // The options index counts from min: selected 3 with min 1 shows options[2].
            s = "< " + options[selected - min] + " >";
            font.draw(g, px + 4, py, width - 8, height, s, Graphics.VCENTER, Graphics.RIGHT, textColor, outlineColor);
        } else if ("board".equals(type)) {
            font.draw(g, px + 2, py + 2, width - 4, height, s, Graphics.TOP, align, textColor, outlineColor);
        } else {
            if ("edit".equals(type) && lit) {
                // The underscore marks the focused entry's cursor.
                s += "_";
            }
            font.draw(g, px + 2, py, width - 4, height, s, Graphics.VCENTER, align, textColor, outlineColor);
        }
    }
}
