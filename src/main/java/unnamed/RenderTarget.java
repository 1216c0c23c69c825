package unnamed;

import javax.microedition.lcdui.Graphics;

import com.dorrenix.minifc.miniawt.Application;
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
    public Fog fog = new Fog();
    public CameraBase camera;
    public RenderNode renderer;
    /** The loop that drives the frames. */
    public Desktop runner;

    private FrameOutput frame;

    public RenderTarget(String name, int x, int y, int width, int height) {
        this.name = name;
        this.x = x;
        this.y = y;
        this.width = width;
        this.height = height;
        fog.start = 300;
        fog.end = 1000;
        runner = Application.desktop;
    }

    /** Adds a SceneGroup (named) to the groups or a Light to the lights. */
    public final void put(String name, Object item) {
        if (item instanceof SceneGroup) {
            ((SceneGroup) item).name.setString(name);
            groups.add(item);
        } else if (item instanceof Light) {
            lights.add(item);
        }
    }

    public final SceneGroup findObject(String name) {
        return (SceneGroup) groups.get(name);
    }

    /** Makes the renderer of engine type 0 (software), 1 (M3G) or 2 (OpenGL ES). */
    public final void setRenderer(int engineType) {
        // A new camera is made on every call, sized to this view.
        camera = new PerspectiveCamera(this, width, height, 0, 46.8f, 1f, 1000f);
        if (engineType == 0) {
            renderer = new SoftwareRenderer(this);
        } else if (engineType == 1) {
            renderer = new GlDefaultRenderer();
            // The no-argument constructor leaves type 0 and no target. Without these two lines,
            // paint would take the drawRGB path of the software frame.
            renderer.type = 1;
            renderer.target = this;
        } else {
            renderer = new GlRenderer(this);
        }
    }

    /** Called by the renderer at the start of a frame. */
    public final void beginFrame() {
        update();
        FrameOutput out = getFrameOutput();
        int[] pixels = out.pixels;
        // Every pixel is forced opaque, so 0x336699 is written as 0xFF336699.
        for (int i = out.count - 1, c = backgroundColor | 0xFF000000; i >= 0; i--) pixels[i] = c;
    }

    public final FrameOutput getFrameOutput() {
        // The frame is made once, at the size this view has at the first call. Later changes to
        // width or height do not resize it.
        if (frame == null) frame = new FrameOutput(width, height, false);
        return frame;
    }

    /** Per-frame state the renderers read (camera, fog). */
    public final void update() {
        // The fog colour follows the background each frame, so fogged faces fade into the colour
        // the frame was cleared to.
        fog.color = backgroundColor;
        camera.refresh();
    }

    /**
     * Renders a frame with the renderer and draws it at x, y: the software frame's pixels, or the
     * image of the frame the M3G path draws into; OpenGL ES draws on its own surface.
     */
    public final void paint(Graphics g, float dt) {
        // A disabled view, or one with no renderer yet, is neither rendered nor drawn.
        if (!enabled || renderer == null) return;
        renderer.renderFrame(dt);
        renderer.present();
        FrameOutput out = renderer.getOutput();
        if (out == null) return;
        // Only engine type 0 hands back raw pixels. These are drawn from out.offset, with the
        // frame width as the scan length.
        if (renderer.type == 0) {
            g.drawRGB(out.pixels, out.offset, out.width, x, y, out.width, out.height, false);
        } else {
            g.drawImage(out.image, x, y, Graphics.TOP | Graphics.LEFT);
        }
    }

    public final void release() {
        // The OpenGL ES renderer gives up its EGL resources first. Every renderer then clears its
        // queue.
        if (renderer instanceof GlRenderer) ((GlRenderer) renderer).releaseEgl();
        if (renderer != null) renderer.release();
    }
}
