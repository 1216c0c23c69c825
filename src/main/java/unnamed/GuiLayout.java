package unnamed;

import javax.microedition.lcdui.Graphics;

/**
 * A group of widgets at x, y (a layout component); one of them may have the focus.
 */
public final class GuiLayout {
    public String name;
    public int x, y, width, height;
    public boolean visible = true;
    public boolean enabled = true;
    public ObjectList widgets = new ObjectList(8, "GuiLayout.widgets");
    public GuiWidget focus;
    public WidgetListener widgetListener;
    public SampleFilter selectionFilter;

    public final GuiWidget getWidget(String name) { return null; }
    /** Lays the visible widgets out again and keeps the focus on a visible focusable one. */
    public final void relayout() { }
    public final void setEnabled(boolean enabled) { }
    /** Moves the focus to the next (step 1) or previous (-1) focusable widget the filter accepts. */
    public final void moveFocus(int step) { }
    /** The widget at x, y (screen), or null. */
    public final GuiWidget widgetAt(int px, int py) { return null; }
    public final void paint(Graphics g) { }
}
