package unnamed;

import java.nio.ByteBuffer;
import java.util.Vector;

import javax.microedition.khronos.opengles.GL10;

/**
 * OpenGL ES counterpart of RenderHelper: matrices, fixed-point colours and texture uploads.
 */
public final class GlUtil {
    /**
     * The current context: null until init and again after release.
     */
    public static GL10 gl;
    /** The frames uploaded to the current context (FrameOutput). */
    private static Vector uploads = new Vector();
    /**
     * One buffer serves every load, so no array is made per call.
     */
    private static float[] matrixBuffer = new float[16];

    public static void init(GL10 gl10) {
        // A new context has none of the old one's textures: the frames upload again on use
        forget(false);
        gl = gl10;
    }

    public static void release() {
        // The textures are deleted while gl still holds the context, hence before it is cleared.
        forget(true);
        gl = null;
    }

    private static void forget(boolean delete) {
        for (int i = uploads.size() - 1; i >= 0; i--) {
            FrameOutput frame = (FrameOutput) uploads.elementAt(i);
            if (delete) {
                gl.glDeleteTextures(1, new int[]{frame.textureId}, 0);
            }
            frame.textureId = 0;
        }
        uploads.removeAllElements();
    }

    /** Loads m (row-major) into the current GL matrix. */
    public static void loadMatrix(Matrix4 m) {
        // GL reads the 16 values column by column, so the rows of m become columns here.
        float[] b = matrixBuffer;
        b[0] = m.m00; b[1] = m.m10; b[2] = m.m20; b[3] = m.m30;
        b[4] = m.m01; b[5] = m.m11; b[6] = m.m21; b[7] = m.m31;
        b[8] = m.m02; b[9] = m.m12; b[10] = m.m22; b[11] = m.m32;
        b[12] = m.m03; b[13] = m.m13; b[14] = m.m23; b[15] = m.m33;
        gl.glLoadMatrixf(b, 0);
    }

    /** rgb plus alpha as four 16.16 values. */
    public static int[] toFixedColor(int rgb, int alpha) {
        // c * 65536 / 255 maps 255 exactly onto 1.0.
        return new int[]{(rgb >> 16 & 0xFF) * 65536 / 255, (rgb >> 8 & 0xFF) * 65536 / 255,
                (rgb & 0xFF) * 65536 / 255, (alpha & 0xFF) * 65536 / 255};
    }

    /**
     * Example: 0.5 becomes 32768; parts below 1/65536 are cut toward zero.
     */
    public static int[] toFixedVector(Vector3 v, float w) {
        return new int[]{(int) (v.x * 65536), (int) (v.y * 65536), (int) (v.z * 65536),
                (int) (w * 65536)};
    }

    /**
     * Bakes alpha (and transparency, alpha reference) into the textures before upload. The alpha
     * map is grey: its low byte is the alpha (as the software path reads it). Without texture the
     * alpha map itself gets that alpha over luminance 0, for a LUMINANCE_ALPHA upload; its low byte
     * stays, so baking again gives the same. A negative alphaReference keeps the soft alpha;
     * otherwise alpha becomes 0 or 255 around it.
     */
    public static void composeAlphaTexture(Texture texture, Texture alphaTexture, int transparency,
            int alphaReference) {
        // Without a colour texture the alpha map's own frame is the one baked.
        FrameOutput dst = (texture != null ? texture : alphaTexture).getFrame();
        // Once uploaded the pixels are baked already
        if (dst.textureId != 0) {
            return;
        }
        if (alphaTexture == null) {
            RenderHelper.blendTextures(texture, null, transparency);
            return;
        }
        FrameOutput src = alphaTexture.getFrame();
        int[] dstPixels = dst.pixels;
        int[] srcPixels = src.pixels;
        // Example: map byte 200 with transparency 51 gives 200 * 204 / 255 = 160; transparency 255
        // gives 0.
        int factor = 255 - transparency;
        // If the sizes differ only the overlapping pixels are baked.
        int count = Math.min(dst.count, src.count);
        for (int i = 0; i < count; i++) {
            int alpha = (srcPixels[src.offset + i] & 0xFF) * factor / 255;
            if (alphaReference >= 0) {
                // Example: with reference 128, 160 becomes 255 and 128 itself becomes 0.
                alpha = alpha > alphaReference ? 255 : 0;
            }
            int d = dst.offset + i;
            dstPixels[d] = dstPixels[d] & (texture != null ? 0xFFFFFF : 0xFF) | alpha << 24;
        }
    }

    public static void composeTexture(Texture texture, Texture alphaTexture, int transparency) {
        composeAlphaTexture(texture, alphaTexture, transparency, -1);
    }

    /** Uploads the current frame once, keeping its id in the frame, and binds it. */
    public static void bindTexture(Texture texture, int format) {
        FrameOutput frame = texture.getFrame();
        if (frame.textureId != 0) {
            gl.glBindTexture(GL10.GL_TEXTURE_2D, frame.textureId);
            return;
        }
        int[] id = new int[1];
        gl.glGenTextures(1, id, 0);
        frame.textureId = id[0];
        // Kept so that init and release can reset or delete the id.
        uploads.addElement(frame);
        gl.glBindTexture(GL10.GL_TEXTURE_2D, id[0]);

        boolean rgba = format == GL10.GL_RGBA;
        int[] pixels = frame.pixels;
        int end = frame.offset + frame.count;
        // RGBA takes four bytes per pixel, LUMINANCE_ALPHA two.
        ByteBuffer buffer = ByteBuffer.allocateDirect(frame.count * (rgba ? 4 : 2));
        for (int i = frame.offset; i < end; i++) {
            int p = pixels[i];
            if (rgba) {
                // ARGB ints go out as R, G, B and then A bytes.
                buffer.put((byte) (p >> 16)).put((byte) (p >> 8)).put((byte) p);
            } else {
                // A baked alpha map keeps only its low byte, so this green byte is 0: luminance 0
                // under the alpha.
                buffer.put((byte) (p >> 8));
            }
            buffer.put((byte) (p >>> 24));
        }
        // Rewound so GL reads from the first byte.
        buffer.position(0);
        // OpenGL ES 1.x wants power-of-two width and height here.
        gl.glTexImage2D(GL10.GL_TEXTURE_2D, 0, format, frame.width, frame.height, 0, format,
                GL10.GL_UNSIGNED_BYTE, buffer);
        // The default minifying filter wants mipmaps, which are never made
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MIN_FILTER, GL10.GL_LINEAR);
        gl.glTexParameterx(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_MAG_FILTER, GL10.GL_LINEAR);
    }

    public static void applyMaterials(SceneGroup group) {
        ObjectList materials = group.materials;
        for (int i = 0; i < materials.size; i++) {
            Material material = (Material) materials.get(i);
            Texture diffuse = material.texture;
            Texture overlay = material.alphaTexture;
            // Only lighting mode 5 uses the bump texture.
            Texture bump = material.lightingMode == 5 ? material.bump : null;
            if (overlay != null) {
                if (!material.skipBlend) {
                    composeAlphaTexture(diffuse, overlay, material.transparency,
                            material.alphaTest ? material.alphaReference : -1);
                }
            } else if (diffuse != null) {
                composeTexture(diffuse, null, material.transparency);
            }
            if (bump != null) {
                composeTexture(bump, null, material.transparency);
            }
            // A scene loads before its renderer makes the context; GlRenderer uploads on first use
            if (gl != null) {
                if (diffuse == null && overlay != null) {
                    bindTexture(overlay, GL10.GL_LUMINANCE_ALPHA);
                }
                if (diffuse != null) {
                    bindTexture(diffuse, GL10.GL_RGBA);
                }
                if (bump != null) {
                    bindTexture(bump, GL10.GL_RGBA);
                }
            }
        }
    }

    public static void releaseTexture(Texture texture) {
        if (texture == null) {
            return;
        }
        for (int i = 0; i < texture.frameCount; i++) {
            // A single-frame texture may keep its frame only as the current one
            FrameOutput frame = texture.frameCount == 1 ? texture.getFrame() : texture.frames[i];
            if (frame.textureId != 0) {
                gl.glDeleteTextures(1, new int[]{frame.textureId}, 0);
                // Dropped from uploads so a later release does not delete the id twice.
                uploads.removeElement(frame);
                frame.textureId = 0;
            }
        }
        texture.dispose();
    }
}
