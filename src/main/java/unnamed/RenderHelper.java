package unnamed;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

/**
 * Static helpers that bridge engine textures and matrices to M3G objects.
 */
public final class RenderHelper {
    private static VertexBuffer quadBuffer;
    private static Appearance quadAppearance;
    private static CompositingMode quadCompositing;
    private static float[] matrixBuffer = new float[16];

    static {
        // The created objects are discarded; only construction side effects, if any, remain.
        new Transform();
    }

    /**
     * Builds the shared quad resources once; subsequent calls do nothing.
     */
    public static void initResources(Graphics3D g3d) {
        if (quadBuffer == null) {
            byte[] verts = new byte[]{
                0, 0, -1,
                1, 0, -1,
                0, -1, -1,
                1, -1, -1
            };
            byte[] uvs = new byte[]{
                0, 0,
                1, 0,
                0, 1,
                1, 1
            };
            int count = verts.length / 3;
            quadBuffer = new VertexBuffer();
            VertexArray positions = new VertexArray(count, 3, 1);
            positions.set(0, count, verts);
            quadBuffer.setPositions(positions, 1f, null);
            VertexArray texCoords = new VertexArray(count, 2, 1);
            texCoords.set(0, count, uvs);
            quadBuffer.setTexCoords(0, texCoords, 1f, null);
            // This index array is constructed but never stored.
            new TriangleStripArray(new int[]{0, 2, 3, 0, 3, 1}, new int[]{3, 3});
            new Camera();
            quadAppearance = new Appearance();
            quadAppearance.setMaterial(null);
            PolygonMode polygonMode = new PolygonMode();
            // 162 is PolygonMode.CULL_NONE, so both sides of the quad are drawn.
            polygonMode.setCulling(162);
            quadAppearance.setPolygonMode(polygonMode);
            quadCompositing = new CompositingMode();
            quadCompositing.setDepthTestEnable(false);
            quadAppearance.setCompositingMode(quadCompositing);
        }
    }

    public static void loadMatrix(Transform transform, Matrix4 matrix) {
        matrixBuffer[0] = matrix.m00;
        matrixBuffer[1] = matrix.m01;
        matrixBuffer[2] = matrix.m02;
        matrixBuffer[3] = matrix.m03;
        matrixBuffer[4] = matrix.m10;
        matrixBuffer[5] = matrix.m11;
        matrixBuffer[6] = matrix.m12;
        matrixBuffer[7] = matrix.m13;
        matrixBuffer[8] = matrix.m20;
        matrixBuffer[9] = matrix.m21;
        matrixBuffer[10] = matrix.m22;
        matrixBuffer[11] = matrix.m23;
        matrixBuffer[12] = matrix.m30;
        matrixBuffer[13] = matrix.m31;
        matrixBuffer[14] = matrix.m32;
        matrixBuffer[15] = matrix.m33;
        // Transform.set reads the 16 values in row-major order, so m01 goes in the second slot.
        transform.set(matrixBuffer);
    }

    public static void applyMaterials(SceneGroup group) {
        ObjectList materials = group.materials;
        int count = materials.size;
        for (int i = 0; i < count; i++) {
            Material material = (Material)materials.get(i);
            Texture diffuse = material.texture;
            Texture overlay = material.alphaTexture;
            // The bump texture is used only for materials in group 5.
            Texture bump = material.lightingMode == 5 ? material.bump : null;
            boolean hasTextures = (diffuse != null || overlay != null || bump != null);
            if (!hasTextures) continue;
            // Alpha blending happens before createTexture, because textures already uploaded to
            // M3G are skipped by blendTextures.
            if (overlay != null) {
                if (!material.skipBlend) {
                    blendTextures(diffuse, overlay, material.transparency);
                }
                if (diffuse == null) {
                    // 96 is Image2D.ALPHA; an overlay with no diffuse becomes an alpha-only
                    // texture.
                    createTexture(overlay, 96);
                }
            } else {
                blendTextures(diffuse, null, material.transparency);
            }
            if (diffuse != null) {
                createTexture(diffuse, 100);
            }
            if (bump != null) {
                blendTextures(bump, null, material.transparency);
                createTexture(bump, 100);
            }
        }
    }

    /**
     * Uploads the current frame once and caches it in frame.texture. 100 is Image2D.RGBA.
     */
    public static void createTexture(Texture texture, int format) {
        if (texture == null) return;
        FrameOutput frame = texture.getFrame();
        int wrapMode = texture.wrapMode;
        FrameOutput frameData = frame;
        if (frame.texture == null) {
            Image2D image;
            if (format == 96) {
                int[] pixels = frameData.pixels;
                int offset = frameData.offset;
                int length = frameData.count;
                int limit = offset + length;
                byte[] buffer = new byte[length];
                int i = 0;
                while (offset < limit) {
                    int value = pixels[offset];
                    // For ALPHA format, the low byte of each pixel becomes the alpha;
                    // blendTextures stores the alpha value there in the base-less case.
                    buffer[i++] = (byte)value;
                    offset++;
                }
                image = new Image2D(format, frameData.width, frameData.height, buffer);
            } else {
                // createRGBImage reads from index 0, so pixel data at a nonzero offset is repacked
                // manually as R, G, B, A bytes.
                if (frameData.offset == 0) {
                    image = new Image2D(format, Image.createRGBImage(frameData.pixels, frameData.width, frameData.height, true));
                } else {
                    int[] pixels = frameData.pixels;
                    int offset = frameData.offset;
                    int length = frameData.count;
                    int limit = offset + length;
                    byte[] buffer = new byte[length << 2];
                    int i = 0;
                    while (offset < limit) {
                        int value = pixels[offset];
                        buffer[i++] = (byte)(value >> 16);
                        buffer[i++] = (byte)(value >> 8);
                        buffer[i++] = (byte)(value);
                        buffer[i++] = (byte)(value >> 24);
                        offset++;
                    }
                    image = new Image2D(format, frameData.width, frameData.height, buffer);
                }
            }
            frameData.texture = new Texture2D(image);
            // Wrap modes 0 and 2 use FILTER_LINEAR (210); other modes use FILTER_NEAREST (209).
            // The level filter 208 is LEVEL_BASE.
            int filter = (wrapMode == 0 || wrapMode == 2) ? 210 : 209;
            frameData.texture.setFiltering(208, filter);
        }
        // For mutable textures, pixel memory is released after upload, so later blends cannot
        // touch it.
        if (texture.mutable && (frameData.pixels != null || frameData.mask != null)) {
            frameData.releasePixels(true);
        }
    }

    public static void releaseTexture(Texture texture) {
        if (texture == null) return;
        if (texture.frameCount == 1) {
            FrameOutput frame = texture.getFrame();
            if (frame.texture != null) {
                frame.texture = null;
            }
        } else {
            FrameOutput[] frames = texture.frames;
            int index = 0;
            while (index < texture.frameCount) {
                FrameOutput frame = frames[index];
                if (frame.texture != null) {
                    frame.texture = null;
                }
                index++;
            }
        }
        texture.dispose();
    }

    public static void blendTextures(Texture base, Texture overlay, int blendValue) {
        if (base != null && overlay != null) {
            FrameOutput baseFrame = base.getFrame();
            // The overlay's alpha is scaled into the base only while the base is still
            // un-uploaded.
            if (baseFrame.texture != null) return;
            FrameOutput overlayFrame = overlay.getFrame();
            if (!baseFrame.hasAlpha) {
                int length = baseFrame.count;
                int baseOffset = baseFrame.offset;
                int overlayOffset = overlayFrame.offset;
                int[] basePixels = baseFrame.pixels;
                int[] overlayPixels = overlayFrame.pixels;
                // The blend value reduces alpha, e.g. blend 55 with overlay alpha 255 gives
                // 255*200>>8 = 199.
                int factor = 255 - blendValue;
                int limit = baseOffset + length;
                while (baseOffset < limit) {
                    int overlayColor = overlayPixels[overlayOffset++];
                    int alpha = ColorUtil.alphaOf(overlayColor) * factor >> 8;
                    basePixels[baseOffset] = (basePixels[baseOffset] & 0xFFFFFF) | (alpha << 24);
                    baseOffset++;
                }
            } else if (blendValue != 0) {
                int length = baseFrame.count;
                int offset = baseFrame.offset;
                int[] pixels = baseFrame.pixels;
                int factor = 255 - blendValue;
                int limit = offset + length;
                for (int i = offset; i < limit; i++) {
                    int value = pixels[i];
                    int alpha = value >> 24;
                    // The arithmetic shift sign-extends, so alphas above 127 are corrected back
                    // into the 0–255 range.
                    if (alpha < 0) {
                        alpha += 256;
                    }
                    alpha = alpha * factor >> 8;
                    pixels[i] = (value & 0xFFFFFF) | (alpha << 24);
                }
            }
        } else if (base != null && overlay == null) {
            FrameOutput frame = base.getFrame();
            if (blendValue == 0) return;
            if (frame.texture != null) return;
            int length = frame.count;
            int offset = frame.offset;
            int[] pixels = frame.pixels;
            // Without an overlay, every pixel gets the same alpha: 255 minus the blend value.
            int alphaMask = (255 - blendValue) << 24;
            int limit = offset + length;
            for (int i = offset; i < limit; i++) {
                pixels[i] = (pixels[i] & 0xFFFFFF) | alphaMask;
            }
        } else if (base == null && overlay != null) {
            FrameOutput overlayFrame = overlay.getFrame();
            if (overlayFrame.texture != null) return;
            int length = overlayFrame.count;
            int offset = overlayFrame.offset;
            int[] pixels = overlayFrame.pixels;
            int factor = 255 - blendValue;
            int limit = offset + length;
            for (int i = offset; i < limit; i++) {
                int value = pixels[i];
                int alpha = ColorUtil.alphaOf(value) * factor >> 8;
                // The pixel is replaced by its scaled alpha alone, clearing its color, for later
                // upload as an alpha-only image.
                pixels[i] = alpha;
            }
        }
    }
}
