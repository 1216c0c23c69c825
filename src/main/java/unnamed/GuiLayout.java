package unnamed;

import javax.microedition.lcdui.Graphics;

import com.dorrenix.minifc.miniawt.Application;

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
    /**
     * With the defaults every focusable widget may take the focus and the focused one gets state
     * 1.
     */
    public WidgetListener widgetListener = STATE_MARKER;
    public SampleFilter selectionFilter = STATE_MARKER;
    /** Fill colour behind the widgets, or -1 for none. */
    int background = -1;

    /** The default listener and filter: they mark the focused widget with state 1. */
    private static final FocusMarker STATE_MARKER = new FocusMarker();

    private static final class FocusMarker implements WidgetListener, SampleFilter {
        public void onFocusChanged(GuiWidget oldWidget, GuiWidget newWidget) {
            if (oldWidget != null) oldWidget.state = 0;
            if (newWidget != null) newWidget.state = 1;
        }

        public boolean accept(GuiWidget sample) {
            return true;
        }
    }

    public final GuiWidget getWidget(String name) {
        for (int i = 0; i < widgets.size; i++) {
            GuiWidget w = (GuiWidget) widgets.get(i);
            if (w.name.equalsText(name)) {
                return w;
            }
        }
        return null;
    }

    /**
     * Lays the visible widgets out again and keeps the focus on a visible focusable one: the
     * layout is centred on the screen and its visible buttons share one row evenly.
     */
    public final void relayout() {
        x = (Application.width - width) / 2;
        y = (Application.height - height) / 2;
        int count = 0, used = 0;
        for (int i = 0; i < widgets.size; i++) {
            GuiWidget w = (GuiWidget) widgets.get(i);
            // The focus is shown by the focus itself from here on, not by an old state
            w.state = 0;
            if (w.visible && w.focusable) {
                count++;
                used += w.width;
            }
        }
        // Example: width 200 with two buttons of 50 gives gap (200 - 100) / 3 = 33, at x 33 and
        // 116. No focusable widget divides by 1.
        int gap = (width - used) / (count + 1), left = gap;
        for (int i = 0; i < widgets.size; i++) {
            GuiWidget w = (GuiWidget) widgets.get(i);
            if (w.visible && w.focusable) {
                w.x = left;
                left += w.width + gap;
            }
        }
        // Without a visible focusable widget the focus is left as it is.
        if (focus != null && !focus.visible && count != 0) {
            moveFocus(1);
        }
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    /** Moves the focus to the next (step 1) or previous (-1) focusable widget the filter accepts. */
    public final void moveFocus(int step) {
        int n = widgets.size;
        int start = widgets.indexOf(focus);
        // A disabled layout keeps its focus.
        if (!enabled || n == 0) {
            return;
        }
        if (start == -1) {
            // With no focus, step 1 tries index 0 first and step -1 tries n - 1 first.
            start = step > 0 ? n - 1 : 0;
        }
        // At most n tries, the current focus last; if none qualifies the focus stays.
        for (int i = 1; i <= n; i++) {
            // Java's % may return a negative for step -1; adding n before the second % keeps the
            // index in range.
            GuiWidget w = (GuiWidget) widgets.get(((start + i * step) % n + n) % n);
            if (w.visible && w.focusable && (selectionFilter == null || selectionFilter.accept(w))) {
                GuiWidget old = focus;
                focus = w;
                if (widgetListener != null) {
                    widgetListener.onFocusChanged(old, w);
                }
                return;
            }
        }
    }

    /** The widget at x, y (screen), or null. */
    public final GuiWidget widgetAt(int px, int py) {
        // Screen to layout coordinates, as the widgets' x and y are.
        px -= x;
        py -= y;
        // Searched from last to first, so the widget painted on top wins.
        for (int i = widgets.size - 1; i >= 0; i--) {
            GuiWidget w = (GuiWidget) widgets.get(i);
            if (w.visible && px >= w.x && py >= w.y && px < w.x + w.width && py < w.y + w.height) {
                return w;
            }
        }
        return null;
    }

    public final void paint(Graphics g) {
        if (background != -1) {
            g.setColor(background);
            g.fillRect(x, y, width, height);
        }
        for (int i = 0; i < widgets.size; i++) {
            GuiWidget w = (GuiWidget) widgets.get(i);
            if (w.visible) {
                w.paint(g, x, y);
            }
        }
    }
}
