package unnamed;

import com.dorrenix.minifc.miniawt.Application;

/**
 * Base of the renderers: the target it draws, its render queue of faces, the near and far planes
 * in 16.16 and the counts of the last frame. Its own renderFrame draws through M3G (engine type 1,
 * GlDefaultRenderer); SoftwareRenderer and GlRenderer draw types 0 and 2.
 */
public class RenderNode {
    public int type;
    public RenderTarget target;
    public ObjectList renderQueue = new ObjectList(64, "RenderNode.renderQueue");
    public Material currentMaterial;
    public int nearPlane, farPlane;
    public int groupCount, vertexCount, faceCount;
    public boolean fadeToggle;
    public int[] workBuffer;

    public RenderNode() { }
    public RenderNode(int type, RenderTarget target) { }
    public void renderFrame(float fade) { }
    public void release() { }
    public void onSceneEnd() { }
    public FrameOutput getOutput() { return null; }
    /** Shows the finished frame (OpenGL ES swaps its buffers here). */
    public void present() { }
    /** mode 2 turns the group to face the camera, scaled by its first face's scale. */
    public final void applyTransformMode(int mode, Matrix4 view, Matrix4 pivot, Matrix4 world) { }
    /** True when a sphere at the view-space point p with the given radius is outside the view. */
    public final boolean isOutsideView(Vector3 p, float radius) { return false; }
    /** Sorts items[offset + lo .. offset + hi] (Faces) by ascending sortKey. */
    public final void sortByDepth(Object[] items, int offset, int lo, int hi) { }
}
