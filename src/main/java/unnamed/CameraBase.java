package unnamed;

/**
 * A camera with a view matrix and a shot: mode 0 a placed camera that asks its listener when to
 * move, mode 4 the cockpit and mode 5 a chase camera, each following a target transform.
 */
public abstract class CameraBase {
    public RenderTarget output;
    public int layer;
    public int viewportWidth, viewportHeight, minSize, aspect, focalLength;
    public float fieldOfView, nearPlane, farPlane;
    public Vector3 eye = new Vector3();
    public Vector3 lookTarget = new Vector3();
    public float distance;
    public SceneHost listener;

    public CameraBase(RenderTarget output, int layer) { }
    public abstract void setPerspective(float fovDeg, float nearPlane, float farPlane);
    public void refresh() { }
    public final int getFocalLength() { return focalLength; }
    /** The world-to-view matrix; the camera looks along +z in view space, y up. */
    public final Matrix4 getViewMatrix() { return null; }
    /** The camera's own world transform. */
    public final Matrix4 getTransform() { return null; }
    public final int getMode() { return 0; }
    public final void setShot(int mode, Matrix4 target, float minDistance, float maxDistance, Vector3 offset, Vector3 followOffset) { }
    public final void setShot(int mode, Matrix4 target, float minDistance, float maxDistance, Vector3 offset) { }
    public final void setTarget(Vector3 point) { }
    public final void update(float dt) { }
}
