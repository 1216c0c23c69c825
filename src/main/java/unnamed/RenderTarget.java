package unnamed;

import javax.microedition.lcdui.Graphics;

import com.dorrenix.minifc.miniawt.Desktop;

/**
 * The 3D view of a scene (a layout component): its groups in draw order, lights, colours, fog and
 * camera, and the renderer of the chosen engine type that draws it onto the screen.
 */
public final class RenderTarget {
    public String name;
    public int x, y, width, height;
    public boolean enabled = true;
    public ObjectList groups = new ObjectList(16, "RenderTarget.groups");
    public ObjectList lights = new ObjectList(2, "RenderTarget.lights");
    public int ambientColor;
    public int backgroundColor;
    public boolean lightingEnabled = true;
    public Fog fog;
    public CameraBase camera;
    public RenderNode renderer;
    /** The loop that drives the frames. */
    public Desktop runner;

    public RenderTarget(String name, int x, int y, int width, int height) { }
    /** Adds a SceneGroup (named) to the groups or a Light to the lights. */
    public final void put(String name, Object item) { }
    public final SceneGroup findObject(String name) { return null; }
    /** Makes the renderer of engine type 0 (software), 1 (M3G) or 2 (OpenGL ES). */
    public final void setRenderer(int engineType) { }
    /** Called by the renderer at the start of a frame. */
    public final void beginFrame() { }
    public final FrameOutput getFrameOutput() { return null; }
    /** Per-frame state the renderers read (camera, fog). */
    public final void update() { }
    /** Renders a frame with the renderer and draws it at x, y. */
    public final void paint(Graphics g, float dt) { }
    public final void release() { }
}
