// Stand-in for the phone's JSR-239 API: keeps what the code hands it, answers what it asks, and draws nothing.
package javax.microedition.khronos.egl;

public interface EGL10 extends EGL {
    int EGL_SUCCESS = 12288;
    int EGL_DEPTH_SIZE = 12325;
    int EGL_NONE = 12344;

    Object EGL_DEFAULT_DISPLAY = new Object();
    EGLContext EGL_NO_CONTEXT = new EGLImpl.Context();
    EGLDisplay EGL_NO_DISPLAY = new EGLImpl.Display();
    EGLSurface EGL_NO_SURFACE = new EGLImpl.Surface(null);

    EGLDisplay eglGetDisplay(Object native_display);
    boolean eglInitialize(EGLDisplay display, int[] major_minor);
    boolean eglChooseConfig(EGLDisplay display, int[] attrib_list, EGLConfig[] configs, int config_size, int[] num_config);
    EGLContext eglCreateContext(EGLDisplay display, EGLConfig config, EGLContext share_context, int[] attrib_list);
    EGLSurface eglCreateWindowSurface(EGLDisplay display, EGLConfig config, Object native_window, int[] attrib_list);
    boolean eglMakeCurrent(EGLDisplay display, EGLSurface draw, EGLSurface read, EGLContext context);
    EGLContext eglGetCurrentContext();
    boolean eglSwapBuffers(EGLDisplay display, EGLSurface surface);
    int eglGetError();
    boolean eglDestroySurface(EGLDisplay display, EGLSurface surface);
    boolean eglDestroyContext(EGLDisplay display, EGLContext context);
    boolean eglTerminate(EGLDisplay display);
}
