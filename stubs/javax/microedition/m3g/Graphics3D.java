// Stand-in for the phone's JSR-184 (M3G) API: keeps what the code hands it, answers what it asks, and draws nothing.
package javax.microedition.m3g;

public class Graphics3D {
    /** Number of render(...) calls since the last resetCounters(). */
    public static int renderCalls;
    /** Triangles passed to render(...) since the last resetCounters(). */
    public static int trianglesRendered;

    private static Graphics3D instance;

    private Object target;
    private boolean depthBuffer;
    private int hints;
    private final int[] viewport = new int[4];
    private Camera camera;
    private final Transform cameraTransform = new Transform();
    private Light[] lights = new Light[8];
    private Transform[] lightTransforms = new Transform[8];
    private int lightCount;

    private Graphics3D() {
    }

    public static synchronized Graphics3D getInstance() {
        if (instance == null) {
            instance = new Graphics3D();
        }
        return instance;
    }

    public static void resetCounters() {
        renderCalls = 0;
        trianglesRendered = 0;
    }

    public void bindTarget(Object target) { bindTarget(target, true, 0); }

    /**
     * Accepts any non-null object; real M3G throws IllegalArgumentException unless the target is a
     * Graphics or an Image2D.
     */
    public void bindTarget(Object target, boolean depthBuffer, int hints) {
        if (target == null) {
            throw new NullPointerException();
        }
        if (this.target != null) {
            throw new IllegalStateException("target already bound");
        }
        this.target = target;
        this.depthBuffer = depthBuffer;
        this.hints = hints;
    }

    public Object getTarget() { return target; }
    public void releaseTarget() { target = null; }

    public void setViewport(int x, int y, int width, int height) {
        if (width <= 0 || height <= 0) {
            throw new IllegalArgumentException();
        }
        viewport[0] = x;
        viewport[1] = y;
        viewport[2] = width;
        viewport[3] = height;
    }

    public void setCamera(Camera camera, Transform transform) {
        this.camera = camera;
        copy(transform, cameraTransform);
    }

    public void resetLights() {
        for (int i = 0; i < lightCount; i++) {
            lights[i] = null;
            lightTransforms[i] = null;
        }
        lightCount = 0;
    }

    public int addLight(Light light, Transform transform) {
        if (light == null) {
            throw new NullPointerException();
        }
        Transform t = new Transform();
        copy(transform, t);
        if (lightCount == lights.length) {
            Light[] l = new Light[lightCount * 2];
            Transform[] lt = new Transform[lightCount * 2];
            System.arraycopy(lights, 0, l, 0, lightCount);
            System.arraycopy(lightTransforms, 0, lt, 0, lightCount);
            lights = l;
            lightTransforms = lt;
        }
        lights[lightCount] = light;
        lightTransforms[lightCount] = t;
        return lightCount++;
    }

    /**
     * Only checks that a target is bound and clears nothing; real M3G clears color and depth here.
     */
    public void clear(Background background) { requireTarget(); }

    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform) {
        render(vertices, triangles, appearance, transform, -1);
    }

    /**
     * Counts calls and triangles but ignores the transform, appearance and scope; real M3G draws
     * the mesh.
     */
    public void render(VertexBuffer vertices, IndexBuffer triangles, Appearance appearance, Transform transform, int scope) {
        if (vertices == null || triangles == null || appearance == null) {
            throw new NullPointerException();
        }
        requireTarget();
        renderCalls++;
        trianglesRendered += triangles.getTriangleCount();
    }

    private void requireTarget() {
        if (target == null) {
            throw new IllegalStateException("no target bound");
        }
    }

    private static void copy(Transform from, Transform to) {
        if (from == null) {
            to.setIdentity();
        } else {
            float[] m = new float[16];
            from.get(m);
            to.set(m);
        }
    }
}
