package unnamed;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.Enumeration;
import java.util.Hashtable;

import javax.microedition.rms.RecordStore;

/**
 * Properties read from a file in the jar, with keys of the form widget.attribute. Values put after
 * loading are the changed ones; save keeps them in RMS under the file's name and loadFile reads
 * them back over the file's own.
 */
public final class GameSettings {
    private Hashtable values = new Hashtable();
    /** Keys put since loading: the ones save writes. */
    private Hashtable changed = new Hashtable();
    private String storeName;

    public final void loadFile(String path, String name) {
        storeName = name;
        // The jar's file is read first so the saved values read next override it.
        read(path, name, false);
        try {
            RecordStore store = RecordStore.openRecordStore(name, false);
            try {
                // Only record 1 is used; its values are read as saved, so they stay marked
                // changed.
                parse(new String(store.getRecord(1), "UTF-8"), true, false);
            } finally {
                store.closeRecordStore();
            }
        } catch (Exception e) {
            // Nothing saved yet: the file's values stand
        }
    }

    /** Saves the changed values to RMS. */
    public final void save() {
        StringBuffer text = new StringBuffer();
        for (Enumeration keys = changed.keys(); keys.hasMoreElements();) {
            String key = (String) keys.nextElement();
            // Only keys put or saved are written; unchanged file values stay in the jar.
            text.append(key).append(" = ").append(values.get(key)).append('\n');
        }
        try {
            byte[] data = text.toString().getBytes("UTF-8");
            RecordStore store = RecordStore.openRecordStore(storeName, true);
            // The first save adds record 1; later saves overwrite it.
            if (store.getNumRecords() == 0) {
                store.addRecord(data, 0, data.length);
            } else {
                store.setRecord(1, data, 0, data.length);
            }
            store.closeRecordStore();
        } catch (Exception e) {
            System.out.println("Can not save " + storeName + ": " + e);
        }
    }

    public final void close() {
        values.clear();
        changed.clear();
    }

    public final TextBuffer getText(String key) {
        String value = (String) values.get(key);
        if (value == null) {
            return null;
        }
        TextBuffer text = TextBuffer.create();
        text.setString(value);
        return text;
    }

    public final int getInt(String key, int defaultValue) {
        String value = (String) values.get(key);
        try {
            // A missing key throws here and yields the default; a 0x prefix reads hex, so "0x1F"
            // gives 31.
            return value.startsWith("0x") ? Integer.parseInt(value.substring(2), 16) : Integer.parseInt(value);
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public final int getInt(String widget, String attribute, int defaultValue) {
        return getInt(widget + "." + attribute, defaultValue);
    }

    public final int getAttributeInt(String widget, String attribute) {
        return getInt(widget + "." + attribute, 0);
    }

    public final float getFloat(String key, float defaultValue) {
        try {
            // A missing key and a malformed number both yield the default.
            return Float.parseFloat((String) values.get(key));
        } catch (Exception e) {
            return defaultValue;
        }
    }

    public final boolean getBoolean(String key, boolean defaultValue) {
        String value = (String) values.get(key);
        // Only the exact text true counts as true; any other present value is false.
        return value == null ? defaultValue : value.equals("true");
    }

    public final String getString(String key, String defaultValue) {
        String value = (String) values.get(key);
        return value == null ? defaultValue : value;
    }

    public final void put(String key, String value) {
        values.put(key, value);
        // changed serves as a set: each key maps to itself.
        changed.put(key, key);
    }

    public final void setAttribute(String widget, String attribute, String value) {
        put(widget + "." + attribute, value);
    }

    /** The comma separated parts of a value, trimmed; none when the key is missing. */
    final String[] getList(String key) {
        String value = getString(key, "");
        // An empty or missing value gives no parts; "a, b," gives three, the last one empty.
        int count = value.length() == 0 ? 0 : 1;
        for (int i = value.indexOf(','); i != -1; i = value.indexOf(',', i + 1)) {
            count++;
        }
        String[] parts = new String[count];
        for (int i = 0, start = 0; i < count; i++) {
            int end = value.indexOf(',', start);
            if (end == -1) {
                end = value.length();
            }
            parts[i] = value.substring(start, end).trim();
            start = end + 1;
        }
        return parts;
    }

    /** Reads a file of the jar into the values, over the ones there unless keep. */
    final void read(String path, String name, boolean keep) {
        try {
            // path and name are joined as they are, so path carries its own separator.
            InputStream in = getClass().getResourceAsStream(path + name);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[1024];
            for (int n; (n = in.read(buffer)) > 0;) {
                bytes.write(buffer, 0, n);
            }
            in.close();
            parse(new String(bytes.toByteArray(), "UTF-8"), false, keep);
        } catch (Exception e) {
            // A missing file gives a null stream and lands here too; the values stay as they were.
            System.out.println("Can not read " + path + name + ": " + e);
        }
    }

    /**
     * key = value lines; # starts a comment line and \n in a value is a line break. Saved values
     * count as changed; with keep the values there stay.
     */
    private void parse(String text, boolean saved, boolean keep) {
        int length = text.length();
        for (int start = 0; start < length;) {
            int end = text.indexOf('\n', start);
            if (end == -1) {
                end = length;
            }
            // trim also strips a carriage return left by CR LF line ends.
            String line = text.substring(start, end).trim();
            start = end + 1;
            int equals = line.indexOf('=');
            if (line.startsWith("#") || equals == -1) {
                continue;
            }
            // The key ends at the first =, so a value may itself contain =.
            String key = line.substring(0, equals).trim();
            // With keep the first value read for a key wins.
            if (keep && values.containsKey(key)) {
                continue;
            }
            StringBuffer value = new StringBuffer(line.substring(equals + 1).trim());
            // The bound is read again as the buffer shrinks; a\nb written with a backslash becomes
            // a, line break, b.
            for (int i = 0; i < value.length() - 1; i++) {
                if (value.charAt(i) == '\\' && value.charAt(i + 1) == 'n') {
                    value.deleteCharAt(i);
                    value.setCharAt(i, '\n');
                }
            }
            values.put(key, value.toString());
            // Saved values stay changed so that the next save keeps them
            if (saved) {
                changed.put(key, key);
            }
        }
    }
}
