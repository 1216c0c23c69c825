// Stand-in for the phone's JSR-239 API: keeps what the code hands it, answers what it asks, and draws nothing.
package javax.microedition.khronos.opengles;

import java.nio.Buffer;
import java.util.BitSet;

/** The GL10 handed out by EGLContext.getGL(); one per context. */
public class GL10Impl implements GL10 {
    /** Number of glDrawElements calls since the last resetCounters(). */
    public static int drawCalls;
    /** Triangles passed to glDrawElements(GL_TRIANGLES, ...) since the last resetCounters(). */
    public static int trianglesDrawn;

    private final Object context;
    private final BitSet enabled = new BitSet();
    private int[][] textures = new int[16][];
    private int nextTexture = 1;
    private int boundTexture;

    public GL10Impl(Object context) {
        this.context = context;
        enabled.set(GL_DITHER);
    }

    public static void resetCounters() {
        drawCalls = 0;
        trianglesDrawn = 0;
    }

    /** The context this GL belongs to. */
    public Object getContext() { return context; }

    /** Name of the texture bound to GL_TEXTURE_2D, 0 if none. */
    public int getBoundTexture() { return boundTexture; }

    /** {width, height, format} last uploaded to the texture, or null if none. */
    public int[] getTextureInfo(int texture) {
        int[] info = texture > 0 && texture < textures.length ? textures[texture] : null;
        return info == null ? null : (int[]) info.clone();
    }

    public void glGenTextures(int n, int[] ids, int offset) {
        for (int i = 0; i < n; i++) {
            ids[offset + i] = nextTexture++;
        }
    }

    public void glBindTexture(int target, int texture) { boundTexture = texture; }

    public void glDeleteTextures(int n, int[] ids, int offset) {
        for (int i = 0; i < n; i++) {
            int id = ids[offset + i];
            if (id > 0 && id < textures.length) {
                textures[id] = null;
            }
            if (id == boundTexture) {
                boundTexture = 0;
            }
        }
    }

    /**
     * Keeps only level-0 sizes and format and ignores the pixel data, quietly skipping other
     * levels; real GL stores every mip level and flags bad arguments as errors.
     */
    public void glTexImage2D(int target, int level, int internalformat, int width, int height, int border, int format, int type, Buffer pixels) {
        if (level != 0 || boundTexture <= 0) {
            return;
        }
        if (boundTexture >= textures.length) {
            int[][] grown = new int[boundTexture * 2][];
            System.arraycopy(textures, 0, grown, 0, textures.length);
            textures = grown;
        }
        textures[boundTexture] = new int[] {width, height, internalformat};
    }

    public void glEnable(int cap) { enabled.set(cap); }
    public void glDisable(int cap) { enabled.clear(cap); }
    public boolean glIsEnabled(int cap) { return cap >= 0 && enabled.get(cap); }

    /**
     * Draws nothing and only counts; strips and fans add to drawCalls but not to trianglesDrawn.
     */
    public void glDrawElements(int mode, int count, int type, Buffer indices) {
        drawCalls++;
        if (mode == GL_TRIANGLES) {
            trianglesDrawn += count / 3;
        }
    }

    /**
     * Answers 8 for GL_MAX_LIGHTS and 0 for every other name; real GL reports the actual state.
     */
    public void glGetIntegerv(int pname, int[] params, int offset) {
        params[offset] = pname == GL_MAX_LIGHTS ? 8 : 0;
    }

    /**
     * Always GL_NO_ERROR, unlike real GL, which records errors from bad calls.
     */
    public int glGetError() { return GL_NO_ERROR; }

    /**
     * These calls change no state here, so matrices, lighting, blending and clears have no effect.
     */
    public void glAlphaFuncx(int func, int ref) {}
    public void glBlendFunc(int sfactor, int dfactor) {}
    public void glClear(int mask) {}
    public void glClearColorx(int red, int green, int blue, int alpha) {}
    public void glColor4x(int red, int green, int blue, int alpha) {}
    public void glCullFace(int mode) {}
    public void glDepthFunc(int func) {}
    public void glDepthMask(boolean flag) {}
    public void glDepthRangex(int zNear, int zFar) {}
    public void glDisableClientState(int array) {}
    public void glEnableClientState(int array) {}
    public void glFlush() {}
    public void glFogf(int pname, float param) {}
    public void glFogx(int pname, int param) {}
    public void glFogxv(int pname, int[] params, int offset) {}
    public void glFrontFace(int mode) {}
    public void glHint(int target, int mode) {}
    public void glLightModelx(int pname, int param) {}
    public void glLightModelxv(int pname, int[] params, int offset) {}
    public void glLightxv(int light, int pname, int[] params, int offset) {}
    public void glLoadIdentity() {}
    public void glLoadMatrixf(float[] m, int offset) {}
    public void glLoadMatrixx(int[] m, int offset) {}
    public void glMaterialx(int face, int pname, int param) {}
    public void glMaterialxv(int face, int pname, int[] params, int offset) {}
    public void glMatrixMode(int mode) {}
    public void glNormalPointer(int type, int stride, Buffer pointer) {}
    public void glPixelStorei(int pname, int param) {}
    public void glScissor(int x, int y, int width, int height) {}
    public void glShadeModel(int mode) {}
    public void glTexCoordPointer(int size, int type, int stride, Buffer pointer) {}
    public void glTexEnvx(int target, int pname, int param) {}
    public void glTexParameterf(int target, int pname, float param) {}
    public void glTexParameterx(int target, int pname, int param) {}
    public void glVertexPointer(int size, int type, int stride, Buffer pointer) {}
    public void glViewport(int x, int y, int width, int height) {}
}
