// Stand-in for the phone's JSR-239 API: keeps what the code hands it, answers what it asks, and draws nothing.
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;
import javax.microedition.khronos.opengles.GL10Impl;

/** The one EGL object handed out by EGLContext.getEGL(). */
public class EGLImpl implements EGL11 {
    /** Number of eglSwapBuffers calls so far. */
    public static int swapCount;
    private static int pendingError = EGL10.EGL_SUCCESS;

    private final Display display = new Display();
    private final Config config = new Config();
    private Context currentContext;
    private EGLSurface currentDraw;
    private EGLSurface currentRead;

    EGLImpl() {
    }

    /** Makes the next eglGetError() answer EGL_CONTEXT_LOST, as after a lost context. */
    public static void simulateContextLoss() { pendingError = EGL11.EGL_CONTEXT_LOST; }
    public EGLDisplay eglGetDisplay(Object native_display) { return display; }

    public boolean eglInitialize(EGLDisplay dpy, int[] major_minor) {
        if (major_minor != null && major_minor.length >= 2) {
            major_minor[0] = 1;
            major_minor[1] = 0;
        }
        return true;
    }

    /**
     * Ignores the attribute list and always offers this one config with count 1; real EGL offers
     * only configs that match the attributes.
     */
    public boolean eglChooseConfig(EGLDisplay dpy, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config) {
        if (configs != null && configs.length > 0 && config_size > 0) {
            configs[0] = config;
        }
        if (num_config != null && num_config.length > 0) {
            num_config[0] = 1;
        }
        return true;
    }

    public EGLContext eglCreateContext(EGLDisplay dpy, EGLConfig cfg, EGLContext share_context, int[] attrib_list) {
        return new Context();
    }

    public EGLSurface eglCreateWindowSurface(EGLDisplay dpy, EGLConfig cfg, Object native_window, int[] attrib_list) {
        return new Surface(native_window);
    }

    public boolean eglMakeCurrent(EGLDisplay dpy, EGLSurface draw, EGLSurface read, EGLContext context) {
        if (context == null || context == EGL10.EGL_NO_CONTEXT) {
            currentContext = null;
            currentDraw = null;
            currentRead = null;
        } else {
            currentContext = (Context) context;
            currentDraw = draw;
            currentRead = read;
        }
        return true;
    }

    public EGLContext eglGetCurrentContext() {
        return currentContext == null ? EGL10.EGL_NO_CONTEXT : currentContext;
    }

    public boolean eglSwapBuffers(EGLDisplay dpy, EGLSurface surface) {
        swapCount++;
        return true;
    }

    /**
     * Calls here never fail, so this answers EGL_SUCCESS unless simulateContextLoss ran, and
     * reading clears it; real EGL reports the last call's error for the calling thread.
     */
    public int eglGetError() {
        int error = pendingError;
        pendingError = EGL10.EGL_SUCCESS;
        return error;
    }

    public boolean eglDestroySurface(EGLDisplay dpy, EGLSurface surface) {
        if (surface == currentDraw) {
            currentDraw = null;
        }
        if (surface == currentRead) {
            currentRead = null;
        }
        return true;
    }

    /**
     * A current context is unbound at once here; real EGL defers destroying it until it stops
     * being current.
     */
    public boolean eglDestroyContext(EGLDisplay dpy, EGLContext context) {
        if (context == currentContext) {
            currentContext = null;
            currentDraw = null;
            currentRead = null;
        }
        return true;
    }

    public boolean eglTerminate(EGLDisplay dpy) {
        currentContext = null;
        currentDraw = null;
        currentRead = null;
        return true;
    }

    static class Display extends EGLDisplay {
    }

    static class Config extends EGLConfig {
    }

    static class Surface extends EGLSurface {
        final Object nativeWindow;

        Surface(Object nativeWindow) {
            this.nativeWindow = nativeWindow;
        }
    }

    static class Context extends EGLContext {
        private GL gl;

        public synchronized GL getGL() {
            if (gl == null) {
                gl = new GL10Impl(this);
            }
            return gl;
        }
    }
}
