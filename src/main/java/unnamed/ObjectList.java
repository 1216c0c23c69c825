/*
 * Keeps elements contiguous in items from offset; insert and remove shift the tail, and lookups
 * compare by identity or, for the named types, by name.
 */
package unnamed;

/**
 * Growable list whose elements sit in items[offset .. offset + size - 1]. Elements with a name
 * (SceneNode.name, Material.name) can be found by it.
 */
public final class ObjectList {
    public Object[] items;
    public int offset;
    public int size;
    public ObjectList(int capacity, String name) { items = new Object[capacity]; }
    public final void add(Object o) { insert(size, o); }
    public final void insert(int index, Object o) {
        // When the live range reaches the array's end, a new array of twice the length plus four,
        // 4 becoming 12, takes it at index 0.
        if (offset + size == items.length) {
            Object[] grown = new Object[items.length * 2 + 4];
            System.arraycopy(items, offset, grown, 0, size);
            items = grown;
            offset = 0;
        }
        int at = offset + index;
        // Moves the elements from index on one slot right; index equal to size appends.
        System.arraycopy(items, at, items, at + 1, size - index);
        items[at] = o;
        size++;
    }
    /** Removes the first occurrence, if any. */
    public final void remove(Object o) {
        int index = indexOf(o);
        if (index < 0) return;
        int at = offset + index;
        System.arraycopy(items, at + 1, items, at, size - index - 1);
        // The vacated last slot is nulled so it holds no reference.
        items[offset + --size] = null;
    }
    public final Object get(int index) { return items[offset + index]; }
    /** The first element whose name equals name, or null. */
    public final Object get(String name) {
        for (int i = 0; i < size; i++) {
            Object o = items[offset + i];
            // Only these three types have a name here; any other element never matches.
            TextBuffer n = o instanceof SceneNode ? ((SceneNode) o).name
                    : o instanceof Material ? ((Material) o).name
                    : o instanceof GuiWidget ? ((GuiWidget) o).name : null;
            if (n != null && n.equalsText(name)) return o;
        }
        return null;
    }
    public final int indexOf(Object o) {
        for (int i = 0; i < size; i++) {
            if (items[offset + i] == o) return i;
        }
        return -1;
    }
    public final void clear() {
        // References are dropped as well as the count.
        for (int i = 0; i < size; i++) items[offset + i] = null;
        size = 0;
        offset = 0;
    }
}
