// Stand-in for the phone's JSR-239 API: keeps what the code hands it, answers what it asks, and draws nothing.
package javax.microedition.khronos.egl;

public interface EGL11 extends EGL10 {
    int EGL_CONTEXT_LOST = 12302;
}
