package unnamed;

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
    public int[] workBuffer = new int[4096];

    /** Where the last billboard group was found in target.groups; the renderers visit them in order. */
    private int groupCursor;

    public RenderNode() { }

    public RenderNode(int type, RenderTarget target) {
        this.type = type;
        this.target = target;
    }

    public void renderFrame(float fade) {
        RenderHelper.renderScene(this, fade);
    }

    public void release() {
        renderQueue.clear();
    }

    public void onSceneEnd() { }

    /** The frame the M3G path draws into; the other renderers return their own (or none). */
    public FrameOutput getOutput() {
        return target.getFrameOutput();
    }

    /** Shows the finished frame (OpenGL ES swaps its buffers here). */
    public void present() { }

    /**
     * mode 2 turns the group to face the camera, scaled by its first face's scale. The group is
     * found by its pivot, which the renderers pass (group.pivot), so Face.scale reaches every engine.
     */
    public final void applyTransformMode(int mode, Matrix4 view, Matrix4 pivot, Matrix4 world) {
        if (mode != 2) return;
        // A group that is not found, or has no faces, keeps a scale of 1.
        float sx = 1, sy = 1, sz = 1;
        ObjectList groups = target.groups;
        for (int i = 0, n = groups.size; i < n; i++) {
            // The search starts at the group found last, so groups visited in draw order are found
            // in one or two steps. The modulo wraps round to the start, and an empty list skips
            // the loop.
            int k = (groupCursor + i) % n;
            SceneGroup group = (SceneGroup) groups.get(k);
            if (group.pivot == pivot) {
                groupCursor = k;
                if (group.objects.size > 0) {
                    Vector3 s = ((Face) group.objects.get(0)).scale;
                    sx = s.x;
                    sy = s.y;
                    sz = s.z;
                }
                break;
            }
        }
        // In view space the camera's own axes are the identity, so the group faces it
        world.m00 = sx; world.m01 = 0;  world.m02 = 0;
        world.m10 = 0;  world.m11 = sy; world.m12 = 0;
        world.m20 = 0;  world.m21 = 0;  world.m22 = sz;
    }

    /** True when a sphere at the view-space point p with the given radius is outside the view. */
    public final boolean isOutsideView(Vector3 p, float radius) {
        // The planes are 16.16 fixed point, so 65536 is 1.0. The sphere is outside when it lies
        // wholly before the near plane or past the far one.
        if (p.z + radius < nearPlane / 65536f || p.z - radius > farPlane / 65536f) return true;
        CameraBase camera = target.camera;
        float f = camera.getFocalLength();
        float w = camera.viewportWidth * 0.5f, h = camera.viewportHeight * 0.5f;
        // Distance to a side plane through the eye: (|x| f - w z) / sqrt(f^2 + w^2)
        return Math.abs(p.x) * f - w * p.z > radius * (float) Math.sqrt(f * f + w * w)
                || Math.abs(p.y) * f - h * p.z > radius * (float) Math.sqrt(f * f + h * h);
    }

    /**
     * Sorts items[offset + lo .. offset + hi] (Faces) by descending sortKey, keeping list order on
     * ties: the renderers' keys then put opaque faces first (the software renderer's nearest first)
     * and transparent ones after them, farthest first.
     */
    public final void sortByDepth(Object[] items, int offset, int lo, int hi) {
        // This is an insertion sort over offset + lo through offset + hi inclusive. The strict <
        // keeps equal keys in list order, and hi < lo sorts nothing.
        for (int i = offset + lo + 1; i <= offset + hi; i++) {
            Face face = (Face) items[i];
            int key = face.sortKey, j = i - 1;
            for (; j >= offset + lo && ((Face) items[j]).sortKey < key; j--) items[j + 1] = items[j];
            items[j + 1] = face;
        }
    }
}
