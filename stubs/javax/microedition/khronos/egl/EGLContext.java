// Stand-in for the phone's JSR-239 API: keeps what the code hands it, answers what it asks, and draws nothing.
package javax.microedition.khronos.egl;

import javax.microedition.khronos.opengles.GL;

public abstract class EGLContext {
    private static EGL egl;

    public static synchronized EGL getEGL() {
        if (egl == null) {
            egl = new EGLImpl();
        }
        return egl;
    }

    public abstract GL getGL();
}
