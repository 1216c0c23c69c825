package unnamed;

import javax.microedition.lcdui.Canvas;

import com.dorrenix.minifc.miniawt.Application;

/**
 * A menu screen made from one layout file: keys move the focus, fire presses the focused widget,
 * a button with a next attribute leads to that layout, option widgets step their selected value.
 * The callback (the subclass) is told when a layout is loaded, left and updated.
 * A file's top-level anyKey attribute names the layout that any key or tap leads to.
 */
public class GuiScene extends Scene {
    public GuiScene callback;

    private String path, name;
    /** Set while a layout is loaded: the loop's updates wait for it. */
    private boolean loading;

    /** Loads the layout file and tells the callback. */
    public final void loadScene(String path, String name) {
        loading = true;
        // The old components go before the new layout is loaded.
        releaseComponents();
        loadLayout(path, name);
        // Set after loading, so onLoadScene already sees the new file in getScenePath.
        this.path = path;
        this.name = name;
        callback.onLoadScene();
        loading = false;
        // This also takes input back after goTo stopped it.
        refresh();
    }

    /** The path and name of the loaded layout file. */
    public final String getScenePath() {
        return path + name;
    }

    /** Repaints after a change and takes input again. */
    public final void refresh() {
        dirty = true;
        if (Application.desktop != null) {
            Application.desktop.repaintNow();
        }
        acceptingInput = true;
    }

    /** Keeps the changed settings of this layout file in RMS. */
    public final void saveSettings() {
        getSettings().save();
    }

    public void onLoadScene() { }
    public void onSave() { }
    public void onUpdate(float dt) { }
    public void onPadEvent(int event) { }

    /** Steps the widgets' animations and tells the callback. */
    public void update(float dt) {
        if (loading) {
            return;
        }
        ObjectList list = components;
        for (int i = 0; i < list.size; i++) {
            Object c = list.get(i);
            ObjectList widgets = c instanceof GuiLayout ? ((GuiLayout) c).widgets : null;
            for (int j = 0; widgets != null && j < widgets.size; j++) {
                Texture image = ((GuiWidget) widgets.get(j)).image;
                if (image != null) {
                    image.update(dt);
                }
            }
        }
        callback.onUpdate(dt);
    }

    /**
     * Menu keys: on an anyKey layout every key goes on; a focused edit widget takes printable keys
     * (star or clear deletes); directions move the focus; fire presses it.
     */
    public void keyPressed(int keyCode, int gameAction) {
        if (!acceptingInput) {
            return;
        }
        String anyKey = getSettings().getString("anyKey", null);
        GuiLayout layout = focusLayout();
        GuiWidget focus = layout == null ? null : layout.focus;
        if (anyKey != null) {
            goTo(anyKey);
        } else if (focus != null && "edit".equals(focus.type) && (keyCode == Canvas.KEY_STAR || keyCode == -8)) {
            TextBuffer text = focus.text();
            // Math.max keeps an empty text from going negative.
            text.setLength(Math.max(text.length() - 1, 0));
            refresh();
        } else if (focus != null && "edit".equals(focus.type) && keyCode > 31 && focus.text().length() < 12) {
            focus.text().append(String.valueOf((char) keyCode));
            refresh();
        } else if (gameAction == Canvas.FIRE || keyCode == Canvas.KEY_NUM5) {
            pressFocus();
        } else if (layout != null && gameAction >= Canvas.UP && gameAction <= Canvas.DOWN) {
            layout.moveFocus(gameAction == Canvas.UP || gameAction == Canvas.LEFT ? -1 : 1);
            refresh();
        }
    }

    public void pointerPressed(int x, int y) {
        String anyKey = getSettings().getString("anyKey", null);
        if (acceptingInput && anyKey != null) {
            goTo(anyKey);
        } else if (acceptingInput && focusAt(x, y)) {
            pressFocus();
        }
    }

    /**
     * Fire: an option steps its selected value (kept in the settings), the callback hears event
     * 1, then a focus with a next attribute leads to that layout.
     */
    void pressFocus() {
        GuiWidget w = getFocusedWidget();
        if (w == null) {
            return;
        }
        if ("option".equals(w.type)) {
            // Example: min 1 with three options steps 1, 2, 3, then back to 1.
            w.selected = w.selected + 1 < w.min + w.options.length ? w.selected + 1 : w.min;
            getSettings().setAttribute(w.name.toString(), "selected", String.valueOf(w.selected));
            // Saved at once, so the choice outlives the layout.
            saveSettings();
            refresh();
        }
        callback.onPadEvent(1);
        // The callback can change the focus, so it is read again.
        w = getFocusedWidget();
        if (w != null && w.next != null) {
            goTo(w.next);
        }
    }

    private void goTo(String next) {
        // Input stays off until the new layout's refresh, so no key reaches a half-loaded layout.
        acceptingInput = false;
        // The callback saves before the layout is replaced.
        callback.onSave();
        loadScene(path, next);
    }
}
