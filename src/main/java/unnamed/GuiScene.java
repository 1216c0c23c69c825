package unnamed;

/**
 * A menu screen made from one layout file: keys move the focus, fire presses the focused widget,
 * a button with a next attribute leads to that layout, option widgets step their selected value.
 * The callback (the subclass) is told when a layout is loaded, left and updated.
 */
public class GuiScene extends Scene {
    public GuiScene callback;

    /** Loads the layout file and tells the callback. */
    public final void loadScene(String path, String name) { }
    /** The path and name of the loaded layout file. */
    public final String getScenePath() { return null; }
    /** Repaints after a change and takes input again. */
    public final void refresh() { }
    /** Keeps the changed settings of this layout file in RMS. */
    public final void saveSettings() { }

    public void onLoadScene() { }
    public void onSave() { }
    public void onUpdate(float dt) { }
    public void onPadEvent(int event) { }
}
