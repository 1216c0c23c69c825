package unnamed;

/**
 * Each scene's best results (pilot, score, date), kept in RMS, shown in a widget.
 */
public final class ScoreBoard {
    /** Fills widget with the header and the top rows of scene's board, empty cells as empty. */
    public static void populate(GuiWidget widget, int rows, String[] keys, String[] labels, int[] widths, String scene, String empty) { }
    /** Saves the board the widget shows. */
    public static void store(GuiWidget widget) { }
    /** Adds a result to scene's board, best first, and saves it. */
    public static void addRecord(String scene, String name, int score, String date) { }
}
