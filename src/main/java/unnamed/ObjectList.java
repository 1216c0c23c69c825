package unnamed;

/**
 * Growable list whose elements sit in items[offset .. offset + size - 1]. Elements with a name
 * (SceneNode.name, Material.name) can be found by it.
 */
public final class ObjectList {
    public Object[] items;
    public int offset;
    public int size;
    public ObjectList(int capacity, String name) { }
    public final void add(Object o) { }
    public final void insert(int index, Object o) { }
    /** Removes the first occurrence, if any. */
    public final void remove(Object o) { }
    public final Object get(int index) { return null; }
    /** The first element whose name equals name, or null. */
    public final Object get(String name) { return null; }
    public final int indexOf(Object o) { return -1; }
    public final void clear() { }
}
