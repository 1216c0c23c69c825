package unnamed;

/**
 * Base of scene groups and faces: a name, a free tag and a visibility flag.
 */
public class SceneNode {
    public TextBuffer name = TextBuffer.create();
    /** Free for the owner: a gate number, the object that drives the node, ... */
    public Object tag;
    public int kind;
    public int flags;
    public Vector3 position = new Vector3();
    public boolean visible = true;

    /** True when this node is not shown; faces that name it as visibilityCheck are skipped. */
    public final boolean isHidden() { return !visible; }

    public void dispose() {
        // The tag is dropped so the node keeps no object that drives it alive.
        name.clear();
        tag = null;
    }
}
