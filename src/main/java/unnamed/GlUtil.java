package unnamed;

import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES counterpart of RenderHelper: matrices, fixed-point colours and texture uploads.
 */
public final class GlUtil {
    public static GL10 gl;
    public static void init(GL10 gl10) { }
    public static void release() { }
    /** Loads m (row-major) into the current GL matrix. */
    public static void loadMatrix(Matrix4 m) { }
    /** rgb plus alpha as four 16.16 values. */
    public static int[] toFixedColor(int rgb, int alpha) { return null; }
    public static int[] toFixedVector(Vector3 v, float w) { return null; }
    /** Bakes alpha (and transparency, alpha reference) into the textures before upload. */
    public static void composeAlphaTexture(Texture texture, Texture alphaTexture, int transparency, int alphaReference) { }
    public static void composeTexture(Texture texture, Texture alphaTexture, int transparency) { }
    /** Uploads the current frame once, keeping its id in the frame, and binds it. */
    public static void bindTexture(Texture texture, int format) { }
    public static void applyMaterials(SceneGroup group) { }
    public static void releaseTexture(Texture texture) { }
}
