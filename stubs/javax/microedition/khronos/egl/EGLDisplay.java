// Stand-in for the phone's JSR-239 API: keeps what the code hands it, answers what it asks, and draws nothing.
package javax.microedition.khronos.egl;

public abstract class EGLDisplay {
}
