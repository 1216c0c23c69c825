package unnamed;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.rms.RecordStore;

/**
 * Each scene's best results (pilot, score, date), kept in RMS, shown in a widget. The store
 * "scores" has one record per scene: its name, the count, then name, score and date per result.
 */
public final class ScoreBoard {
    private static final int MAX_ROWS = 10;
    private static final String[] FIELDS = {"name", "score", "date"};
    /** Scene name to its rows (String[3], best first). */
    private static Hashtable boards = new Hashtable();
    /** Scene name to its record id in the store. */
    private static Hashtable recordIds = new Hashtable();
    /** Scenes whose rows differ from the store. */
    private static Hashtable unsaved = new Hashtable();
    /** Widget to the scene it shows. */
    private static Hashtable shown = new Hashtable();

    /**
     * Fills widget with the header and the top rows of scene's board, empty cells as empty. The
     * cells are tab separated: the widget draws them in equal columns, so widths is not needed.
     */
    public static void populate(GuiWidget widget, int rows, String[] keys, String[] labels, int[] widths, String scene, String empty) {
        Vector board = board(scene);
        StringBuffer text = new StringBuffer();
        // Row -1 is the header of labels. Rows past the board show empty, so rows 3 with one
        // result gives the header, that result and two empty rows.
        for (int row = -1; row < rows; row++) {
            for (int k = 0; k < keys.length; k++) {
                int field = 0;
                // Each key must be name, score or date. Any other key runs past FIELDS and throws.
                while (!FIELDS[field].equals(keys[k])) {
                    field++;
                }
                // Every line but the header starts with a newline, and every cell but the first
                // with a tab.
                text.append(k == 0 ? (row == -1 ? "" : "\n") : "\t");
                text.append(row == -1 ? labels[k] : row < board.size() ? ((String[]) board.elementAt(row))[field] : empty);
            }
        }
        widget.setText(text.toString());
        shown.put(widget, scene);
    }

    /** Saves the board the widget shows. */
    public static void store(GuiWidget widget) {
        String scene = (String) shown.get(widget);
        if (scene != null && unsaved.containsKey(scene)) {
            save(scene);
        }
    }

    /** Adds a result to scene's board, best first, and saves it. */
    public static void addRecord(String scene, String name, int score, String date) {
        Vector board = board(scene);
        int at = 0;
        // The new result goes below every result with an equal or higher score. With 500 and 300,
        // a new 300 becomes third.
        while (at < board.size() && Integer.parseInt(((String[]) board.elementAt(at))[1]) >= score) {
            at++;
        }
        board.insertElementAt(new String[] {name, String.valueOf(score), date}, at);
        // Each add inserts one row, so dropping the eleventh keeps at most MAX_ROWS.
        if (board.size() > MAX_ROWS) {
            board.removeElementAt(MAX_ROWS);
        }
        unsaved.put(scene, scene);
        save(scene);
    }

    /** The scene's rows, read from the store the first time. */
    private static Vector board(String scene) {
        Vector board = (Vector) boards.get(scene);
        if (board != null) {
            return board;
        }
        board = new Vector();
        // The board is cached before the read, so a failed read leaves an empty board for the rest
        // of the run.
        boards.put(scene, board);
        try {
            RecordStore store = RecordStore.openRecordStore("scores", true);
            for (int id = 1; id < store.getNextRecordID(); id++) {
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(store.getRecord(id)));
                if (in.readUTF().equals(scene)) {
                    recordIds.put(scene, new Integer(id));
                    for (int n = in.readInt(); n > 0; n--) {
                        board.addElement(new String[] {in.readUTF(), String.valueOf(in.readInt()), in.readUTF()});
                    }
                    break;
                }
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can not read the scores: " + e);
        }
        return board;
    }

    private static void save(String scene) {
        Vector board = board(scene);
        try {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeUTF(scene);
            out.writeInt(board.size());
            for (int i = 0; i < board.size(); i++) {
                String[] row = (String[]) board.elementAt(i);
                out.writeUTF(row[0]);
                out.writeInt(Integer.parseInt(row[1]));
                out.writeUTF(row[2]);
            }
            byte[] data = bytes.toByteArray();
            RecordStore store = RecordStore.openRecordStore("scores", true);
            Integer id = (Integer) recordIds.get(scene);
            if (id == null) {
                // A scene's first save adds its record and remembers the id. Later saves overwrite
                // that record.
                recordIds.put(scene, new Integer(store.addRecord(data, 0, data.length)));
            } else {
                store.setRecord(id.intValue(), data, 0, data.length);
            }
            store.closeRecordStore();
            // A scene stays unsaved when the write fails, so store can try it again.
            unsaved.remove(scene);
        } catch (Exception e) {
            System.out.println("Can not save the scores: " + e);
        }
    }
}
