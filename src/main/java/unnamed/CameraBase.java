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

    /** The chase distance before the shot's limits; the target is a plane about 2.4 long. */
    private static final float CHASE_DISTANCE = 10;
    /** How fast (per second) the eye and look point close on where the shot wants them. */
    private static final float FOLLOW_RATE = 8;

    private int mode;
    private Matrix4 target;
    private float minDistance, maxDistance;
    private boolean snap;
    private final Vector3 offset = new Vector3(), followOffset = new Vector3();
    private final Vector3 wantedEye = new Vector3(), wantedLook = new Vector3(), up = new Vector3();
    private final Vector3 forward = new Vector3(), right = new Vector3();
    private final Matrix4 transform = new Matrix4(), view = new Matrix4();

    public CameraBase(RenderTarget output, int layer) {
        this.output = output;
        this.layer = layer;
        // The viewport fields must be set before any getter or projection uses them.
        refresh();
    }

    public abstract void setPerspective(float fovDeg, float nearPlane, float farPlane);

    /** Takes the viewport size from the render target. */
    public void refresh() {
        viewportWidth = output.width;
        viewportHeight = output.height;
        minSize = Math.min(viewportWidth, viewportHeight);
        // Aspect ratio scaled by 1024; 320 x 240 gives 1365. viewportHeight must not be 0.
        aspect = (viewportWidth << 10) / viewportHeight;
    }

    /**
     * The projection factor in pixels, (viewportHeight / 2) / tan(fov / 2), from focalLength, which
     * holds tan(fov / 2) scaled by 1024.
     */
    public final int getFocalLength() {
        // (viewportHeight / 2) * 1024 / focalLength: a height of 240 with focalLength 1024 (a 90
        // degree view) gives 120.
        return (viewportHeight << 9) / focalLength;
    }

    /** The world-to-view matrix; the camera looks along +z in view space, y up. */
    public final Matrix4 getViewMatrix() {
        return view;
    }

    /** The camera's own world transform. */
    public final Matrix4 getTransform() {
        return transform;
    }

    public final int getMode() {
        return mode;
    }

    /**
     * Follows target (its y axis is up): mode 5 chases it from offset * distance in its space
     * (distance a fixed chase distance kept within min and max), looking at followOffset in its
     * space; mode 4 sits at followOffset and looks along offset; mode 0 is placed at a random
     * distance between min and max ahead of it (along -offset), stays there and turns to it, and
     * moves on when the listener finds the target too far away.
     */
    public final void setShot(int mode, Matrix4 target, float minDistance, float maxDistance, Vector3 offset, Vector3 followOffset) {
        // The first shot starts in place rather than flying in from the origin
        snap = this.target == null;
        this.mode = mode;
        this.target = target;
        this.minDistance = minDistance;
        this.maxDistance = maxDistance;
        this.offset.set(offset);
        this.followOffset.set(followOffset);
        // The chase distance is clamped into the shot's range; with min 15 and max 40 it becomes
        // 15.
        distance = MathUtil.clamp(CHASE_DISTANCE, minDistance, maxDistance);
        // place reads target and offset, so it must run after they are stored.
        if (mode == 0) place();
    }

    public final void setShot(int mode, Matrix4 target, float minDistance, float maxDistance, Vector3 offset) {
        setShot(mode, target, minDistance, maxDistance, offset, new Vector3());
    }

    public final void setTarget(Vector3 point) {
        lookTarget.set(point);
    }

    /** Moves the eye and look point toward where the shot wants them and rebuilds the view. */
    public final void update(float dt) {
        switch (mode) {
            case 0:
                // The listener is asked on every update, and the jump happens before the look
                // point is read.
                if (listener != null && listener.isOutsideView()) place();
                target.getTranslation(wantedLook);
                // A placed camera keeps its eye where place put it and only turns.
                wantedEye.set(eye);
                // build overwrites up, so world up is set again on every update.
                up.set(0, 1, 0);
                break;
            case 4:
                // The cockpit rides the target rigidly, looking along its nose
                target.transformPointTo(followOffset, wantedEye);
                wantedLook.setSum(followOffset, offset);
                target.transformPoint(wantedLook);
                // The cockpit is never smoothed: k becomes 1 for this frame.
                snap = true;
                break;
            default:
                wantedEye.setScaled(offset, distance);
                target.transformPoint(wantedEye);
                target.transformPointTo(followOffset, wantedLook);
                break;
        }
        // Column y of the target's rotation, so the horizon rolls with the target.
        if (mode != 0) up.set(target.m01, target.m11, target.m21);
        // k is the share of the gap closed this frame; dt 0.05 gives 0.4, and any dt of 0.125 or
        // more jumps.
        float k = snap ? 1 : Math.min(1, dt * FOLLOW_RATE);
        // A snap lasts one frame only.
        snap = false;
        // wantedEye minus eye; adding k times it moves the eye that share of the way.
        forward.setFromTo(wantedEye, eye);
        eye.addScaled(forward, k);
        forward.setFromTo(wantedLook, lookTarget);
        lookTarget.addScaled(forward, k);
        build();
    }

    /** Puts a placed camera ahead of the target (offset points back from the eye to it). */
    private void place() {
        distance = MathUtil.random(minDistance, maxDistance);
        // Negative because offset points from the eye back to the target.
        wantedEye.setScaled(offset, -distance);
        target.transformPoint(wantedEye);
        eye.set(wantedEye);
        // The listener is told after the eye has moved.
        if (listener != null) listener.followAircraft();
    }

    /** Builds the transform (axes right, up, forward at the eye) and its inverse, the view. */
    private void build() {
        forward.setFromTo(lookTarget, eye);
        // With the eye on the look point there is no direction, so the last transform and view
        // stay.
        if (forward.lengthSquared() < 1e-8f) return;
        forward.normalize();
        right.setCross(up, forward);
        // Up parallel to the view direction (looking straight up or down) has no cross product, so
        // x is used.
        if (right.lengthSquared() < 1e-8f) right.set(1, 0, 0);
        right.normalize();
        // Recomputed so the three axes are exactly orthogonal.
        up.setCross(forward, right);
        Matrix4 m = transform;
        m.m00 = right.x; m.m01 = up.x; m.m02 = forward.x; m.m03 = eye.x;
        m.m10 = right.y; m.m11 = up.y; m.m12 = forward.y; m.m13 = eye.y;
        m.m20 = right.z; m.m21 = up.z; m.m22 = forward.z; m.m23 = eye.z;
        Matrix4 v = view;
        // The inverse of a rigid transform: rows are the transposed axes and the translation is
        // minus each axis dotted with the eye.
        v.m00 = right.x;   v.m01 = right.y;   v.m02 = right.z;   v.m03 = -Vector3.dot(right, eye);
        v.m10 = up.x;      v.m11 = up.y;      v.m12 = up.z;      v.m13 = -Vector3.dot(up, eye);
        v.m20 = forward.x; v.m21 = forward.y; v.m22 = forward.z; v.m23 = -Vector3.dot(forward, eye);
    }
}
