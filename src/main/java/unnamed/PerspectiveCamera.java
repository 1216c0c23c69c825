/*
 * Sets up a perspective camera: the constructor records the viewport, derives a fixed-point aspect
 * and passes field of view and clip planes to setPerspective.
 */
package unnamed;

public final class PerspectiveCamera extends CameraBase {
    public PerspectiveCamera(RenderTarget output, int width, int height, int layer, float fov, float nearPlane, float farPlane) {
        super(output, layer);
        viewportWidth = width;
        viewportHeight = height;
        minSize = Math.min(viewportWidth, viewportHeight);
        // Aspect in 1/1024 units: 240x320 gives 768.
        aspect = (viewportWidth << 10) / viewportHeight;
        setPerspective(fov, nearPlane, farPlane);
    }

    public final void refresh() {
        super.refresh();
    }

    public final void setPerspective(float fovDeg, float nearPlane, float farPlane) {
        if (fovDeg <= 0) fovDeg = 1.0f;
        this.fieldOfView = fovDeg;
        this.nearPlane = nearPlane;
        this.farPlane = farPlane;
        // Holds 1024 times the tangent of half the field of view, so 90 degrees gives 1024.
        focalLength = (int)(1024 * (float)Math.tan(MathUtil.toRadians(fieldOfView) * 0.5f));
    }
}
