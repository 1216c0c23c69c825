/*
 * Draws engine scenes through the M3G API and prepares their textures. blendTextures bakes a
 * material's transparency and alpha texture into the pixel alpha. createTexture then uploads a
 * frame once as a Texture2D and caches it on that frame; applyMaterials and getAppearance run the
 * two in that order. renderScene collects and sorts a target's visible faces, binds Graphics3D and
 * sets camera and lights. It then draws each face with vertex data built lazily by buildM3gData
 * and an Appearance cached per material. Scratch matrices, vectors and transforms are static and
 * reused by every call, so calls must not overlap.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Appearance;
import javax.microedition.m3g.Background;
import javax.microedition.m3g.Camera;
import javax.microedition.m3g.CompositingMode;
import javax.microedition.m3g.Graphics3D;
import javax.microedition.m3g.Image2D;
import javax.microedition.m3g.Light;
import javax.microedition.m3g.PolygonMode;
import javax.microedition.m3g.Texture2D;
import javax.microedition.m3g.Transform;
import javax.microedition.m3g.TriangleStripArray;
import javax.microedition.m3g.VertexArray;
import javax.microedition.m3g.VertexBuffer;

public final class RenderHelper {
    /**
     * A unit quad at z = -1, built once by initResources together with the appearance and
     * compositing below.
     */
    private static VertexBuffer quadBuffer;
    private static Appearance quadAppearance;
    private static CompositingMode quadCompositing;
    /**
     * Scratch row-major array that loadMatrix fills before handing it to a Transform; all calls
     * share it.
     */
    private static float[] matrixBuffer = new float[16];

    public static void initResources(Graphics3D g3d) {
        // Built only on the first call; later calls return at once.
        if (quadBuffer == null) {
            // Corners of a 1 by 1 square in the z = -1 plane, running right along x and down along
            // negative y from the origin.
            byte[] verts = new byte[]{
                0, 0, -1,
                1, 0, -1,
                0, -1, -1,
                1, -1, -1
            };
            // Texture coordinates matching the corners, so v grows as y falls and the image's top
            // row sits at y = 0.
            byte[] uvs = new byte[]{
                0, 0,
                1, 0,
                0, 1,
                1, 1
            };
            // Three bytes a vertex: 12 / 3 = 4 vertices.
            int count = verts.length / 3;
            quadBuffer = new VertexBuffer();
            // Four vertices of three 1-byte components; scale 1 and no bias keep the byte values
            // as they are.
            VertexArray positions = new VertexArray(count, 3, 1);
            positions.set(0, count, verts);
            quadBuffer.setPositions(positions, 1f, null);
            VertexArray texCoords = new VertexArray(count, 2, 1);
            texCoords.set(0, count, uvs);
            quadBuffer.setTexCoords(0, texCoords, 1f, null);
            quadAppearance = new Appearance();
            // With no material the quad is not lit.
            quadAppearance.setMaterial(null);
            PolygonMode polygonMode = new PolygonMode();
            // Both sides of the quad are drawn.
            polygonMode.setCulling(PolygonMode.CULL_NONE);
            quadAppearance.setPolygonMode(polygonMode);
            quadCompositing = new CompositingMode();
            // Without depth testing the quad draws over anything already on screen.
            quadCompositing.setDepthTestEnable(false);
            quadAppearance.setCompositingMode(quadCompositing);
        }
    }

    /**
     * Copies the matrix row by row (m00, m01, ... m33) into the shared buffer, the row-major order
     * that Transform.set takes.
     */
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
        transform.set(matrixBuffer);
    }

    /**
     * For each material of the group, bakes transparency into texture alpha and uploads the
     * textures. Alpha is baked before each upload because blendTextures does nothing to a frame
     * that is already uploaded. createTexture may also release a mutable texture's pixels after
     * uploading them.
     */
    public static void applyMaterials(SceneGroup group) {
        ObjectList materials = group.materials;
        int count = materials.size;
        for (int i = 0; i < count; i++) {
            Material material = (Material)materials.get(i);
            Texture diffuse = material.texture;
            Texture overlay = material.alphaTexture;
            // The bump texture only takes part when lightingMode is 5.
            Texture bump = material.lightingMode == 5 ? material.bump : null;
            boolean hasTextures = (diffuse != null || overlay != null || bump != null);
            if (!hasTextures) continue;
            if (overlay != null) {
                // With skipBlend, neither texture's pixels are changed before upload.
                if (!material.skipBlend) {
                    blendTextures(diffuse, overlay, material.transparency);
                }
                if (diffuse == null) {
                    // An overlay with no diffuse becomes an alpha-only texture.
                    createTexture(overlay, Image2D.ALPHA);
                }
            } else {
                // With no overlay, only the material transparency goes into the diffuse alpha;
                // with a null diffuse the call does nothing.
                blendTextures(diffuse, null, material.transparency);
            }
            if (diffuse != null) {
                createTexture(diffuse, Image2D.RGBA);
            }
            if (bump != null) {
                // The bump texture gets the same transparency before its own RGBA upload.
                blendTextures(bump, null, material.transparency);
                createTexture(bump, Image2D.RGBA);
            }
        }
    }

    /**
     * Uploads the current frame once and caches it in frame.texture.
     */
    public static void createTexture(Texture texture, int format) {
        // A null texture is ignored.
        if (texture == null) return;
        FrameOutput frame = texture.getFrame();
        int wrapMode = texture.wrapMode;
        FrameOutput frameData = frame;
        // Only the first call for a frame builds an image; later calls go straight to the pixel
        // release check.
        if (frame.texture == null) {
            Image2D image;
            // The alpha format takes the low byte of each pixel, which is where the overlay-only
            // branch of blendTextures leaves the alpha: 0x000000C8 becomes alpha 200.
            if (format == Image2D.ALPHA) {
                int[] pixels = frameData.pixels;
                int offset = frameData.offset;
                int length = frameData.count;
                int limit = offset + length;
                byte[] buffer = new byte[length];
                int i = 0;
                while (offset < limit) {
                    int value = pixels[offset];
                    buffer[i++] = (byte)value;
                    offset++;
                }
                image = new Image2D(format, frameData.width, frameData.height, buffer);
            } else {
                // Pixels that start at index 0 go through createRGBImage with their alpha kept;
                // otherwise the slice from offset is repacked by hand.
                if (frameData.offset == 0) {
                    image = new Image2D(format, Image.createRGBImage(frameData.pixels, frameData.width, frameData.height, true));
                } else {
                    int[] pixels = frameData.pixels;
                    int offset = frameData.offset;
                    int length = frameData.count;
                    int limit = offset + length;
                    // Four bytes a pixel, reordered from ARGB to R, G, B, A: 0x80FF2010 becomes FF
                    // 20 10 80.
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
            // M3G needs power-of-two width and height for a Texture2D image, so frames must have
            // such sizes.
            frameData.texture = new Texture2D(image);
            // Wrap modes 0 and 2 filter linearly, the other modes take the nearest texel.
            int filter = (wrapMode == 0 || wrapMode == 2) ? Texture2D.FILTER_LINEAR : Texture2D.FILTER_NEAREST;
            frameData.texture.setFiltering(Texture2D.FILTER_BASE_LEVEL, filter);
        }
        // Once uploaded, a mutable texture drops its pixel data while the Texture2D stays cached
        // on the frame.
        if (texture.mutable && (frameData.pixels != null || frameData.mask != null)) {
            frameData.releasePixels(true);
        }
    }

    /**
     * Drops the cached Texture2D of one frame or of all frames, then disposes the texture.
     */
    public static void releaseTexture(Texture texture) {
        if (texture == null) return;
        // A single-frame texture is reached through getFrame; otherwise every entry up to
        // frameCount is cleared.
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

    /**
     * Writes transparency and overlay alpha into pixel alpha in place, with the case picked by
     * which textures are present; both null does nothing. In every case, a frame that already has
     * a Texture2D is left alone because its upload has already happened.
     */
    public static void blendTextures(Texture base, Texture overlay, int blendValue) {
        if (base != null && overlay != null) {
            FrameOutput baseFrame = base.getFrame();
            if (baseFrame.texture != null) return;
            FrameOutput overlayFrame = overlay.getFrame();
            // A base without alpha takes the overlay's alpha times (255 - blendValue) / 256,
            // reading the overlay from its own offset in step with the base: overlay alpha 255
            // with blendValue 0 gives 254.
            if (!baseFrame.hasAlpha) {
                int length = baseFrame.count;
                int baseOffset = baseFrame.offset;
                int overlayOffset = overlayFrame.offset;
                int[] basePixels = baseFrame.pixels;
                int[] overlayPixels = overlayFrame.pixels;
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
                    // The shift keeps the sign, so alpha 0xC0 comes out as -64; adding 256 gives
                    // 192, and blendValue 128 then yields 192 * 127 >> 8 = 95.
                    int alpha = value >> 24;
                    if (alpha < 0) {
                        alpha += 256;
                    }
                    alpha = alpha * factor >> 8;
                    pixels[i] = (value & 0xFFFFFF) | (alpha << 24);
                }
            }
        } else if (base != null && overlay == null) {
            FrameOutput frame = base.getFrame();
            // With the base alone, blendValue 0 leaves the pixels as they are. Otherwise every
            // alpha is replaced, not scaled, by 255 - blendValue, so 100 gives 155 (0x9B).
            if (blendValue == 0) return;
            if (frame.texture != null) return;
            int length = frame.count;
            int offset = frame.offset;
            int[] pixels = frame.pixels;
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
                // The pixel becomes the bare alpha in its low byte with the colour dropped, the
                // form that createTexture reads for Image2D.ALPHA.
                pixels[i] = alpha;
            }
        }
    }

    /** M3G objects of the current target: the Appearance of a Material, the Light of a light. */
    private static Hashtable m3gObjects = new Hashtable();
    /**
     * The target whose objects m3gObjects holds; a different target empties the cache.
     */
    private static RenderTarget m3gTarget;
    /**
     * Background, camera and ambient light are reused every frame and reconfigured before use.
     */
    private static Background background = new Background();
    private static Camera camera = new Camera();
    private static Light ambientLight = new Light();
    /**
     * Scratch transforms and vectors; scenePoint doubles as the light direction, and lightX and
     * lightY hold the light's basis.
     */
    private static Transform cameraTransform = new Transform();
    private static Transform modelTransform = new Transform();
    private static Matrix4 sceneMatrix = new Matrix4();
    private static Vector3 scenePoint = new Vector3();
    private static Vector3 lightX = new Vector3();
    private static Vector3 lightY = new Vector3();

    /**
     * The M3G renderer (engine type 1): queues and sorts the visible faces as GlRenderer does and
     * renders each with its cached vertex data and the Appearance of its material. Models are
     * placed in the engine's view space (worldTransform * face.transform, which also covers
     * billboards); the camera only flips z, since M3G looks along -z where the view looks along +z.
     */
    public static void renderScene(RenderNode node, float fade) {
        RenderTarget target = node.target;
        // Each positive fade flips fadeToggle, so applyFade sees a flag that differs from the
        // textures' faded flag and applies the fade once more.
        if (fade > 0) {
            node.fadeToggle = !node.fadeToggle;
        }
        if (target != m3gTarget) {
            // A new scene: let the last one's appearances go
            m3gObjects.clear();
            m3gTarget = target;
        }
        // The target updates before its camera, groups and lights are read.
        target.update();
        CameraBase view = target.camera;
        Matrix4 viewMatrix = view.getViewMatrix();
        // Clip planes in 16.16 fixed point: 0.5 becomes 32768.
        int defaultNear = (int) (view.nearPlane * 65536);
        int defaultFar = (int) (view.farPlane * 65536);
        // Per-frame statistics, counted again below.
        node.groupCount = node.vertexCount = node.faceCount = 0;
        ObjectList queue = node.renderQueue;
        ObjectList groups = target.groups;
        for (int j = 0; j < groups.size; j++) {
            SceneGroup group = (SceneGroup) groups.get(j);
            if (!group.visible) {
                continue;
            }
            group.applyFade(fade, node.fadeToggle);
            // A positive priority or cullDistance replaces the camera's near or far plane for this
            // group.
            node.nearPlane = group.priority > 0 ? (int) (group.priority * 65536) : defaultNear;
            node.farPlane = group.cullDistance > 0 ? (int) (group.cullDistance * 65536)
                    : defaultFar;
            // The group's world transform is the view matrix times its local transform; a nonzero
            // state lets applyTransformMode rework it.
            group.pivot.set(group.transform);
            group.worldTransform.setProduct(viewMatrix, group.pivot);
            if (group.state != 0) {
                node.applyTransformMode(group.state, viewMatrix, group.pivot, group.worldTransform);
            }
            // scenePoint is the group's origin in view space, used for whole-group culling when
            // mode is 1 and for layer selection.
            group.worldTransform.getTranslation(scenePoint);
            if (group.mode == 1 && node.isOutsideView(scenePoint, group.scale)) {
                continue;
            }
            node.groupCount++;
            ObjectList faces = group.objects;
            int layer;
            // Layer choice from distance: z = -25 with depth 10 gives 2 - 1 = 1, so layers[1].
            // Within one depth the index is -1 and the base objects are drawn, and large distances
            // clamp to the last layer.
            if (group.layers != null
                    && (layer = (int) Math.abs(scenePoint.z / group.depth) - 1) >= 0) {
                faces = group.layers[Math.min(layer, group.layerCount - 1)];
            }
            for (int i = 0; i < faces.size; i++) {
                Face face = (Face) faces.get(i);
                // M3G has no empty index buffers
                if (!face.enabled || face.faces.size == 0) {
                    continue;
                }
                // Each face's rest position is taken into view space; mode 2 culls single faces by
                // their bounding radius.
                sceneMatrix.setProduct(group.worldTransform, face.transform);
                sceneMatrix.transformPointTo(face.restPosition, scenePoint);
                if (group.mode == 2 && node.isOutsideView(scenePoint, face.boundingRadius)) {
                    continue;
                }
                // GlRenderer's keys: opaque faces grouped by material, transparent ones by depth
                Material material = face.material;
                // A transparent face at z 12.34 with bias 0.5 gets 123 + 5 = 128. Opaque faces get
                // 0x04000000 plus 16 bits of their material's identity hash, so faces of one
                // material share a key.
                face.sortKey = isTransparent(material)
                        ? (int) (scenePoint.z * 10) + (int) (face.depthBias * 10)
                        : 0x04000000 + (System.identityHashCode(material) & 0xFFFF);
                queue.add(face);
            }
        }
        int count = queue.size;
        // Sorting is skipped for an empty queue, where count - 1 would be -1.
        if (count != 0) {
            node.sortByDepth(queue.items, queue.offset, 0, count - 1);
        }

        Graphics3D g3d = Graphics3D.getInstance();
        // The finally block releases the target and empties the queue even when drawing throws, so
        // the next call starts with no stale faces.
        g3d.bindTarget(target.getFrameOutput().graphics);
        try {
            initResources(g3d);
            // The background is forced opaque: 0x123456 becomes 0xFF123456.
            background.setColor(0xFF000000 | target.backgroundColor);
            g3d.clear(background);

            sceneMatrix.setIdentity();
            sceneMatrix.m22 = -1;
            loadMatrix(cameraTransform, sceneMatrix);
            float near = view.nearPlane;
            float far = view.farPlane;
            float aspect = (float) view.viewportWidth / view.viewportHeight;
            // M3G takes the vertical field of view in degrees. near and far remember the planes
            // last set, so the draw loop resets the camera only when a group needs other planes.
            camera.setPerspective(view.fieldOfView, aspect, near, far);
            g3d.setCamera(camera, cameraTransform);

            // Lights from the previous frame are removed, and the ambient light goes first with no
            // transform.
            g3d.resetLights();
            ambientLight.setMode(Light.AMBIENT);
            ambientLight.setColor(target.ambientColor);
            g3d.addLight(ambientLight, null);
            for (int i = 0; i < target.lights.size; i++) {
                unnamed.Light light = (unnamed.Light) target.lights.get(i);
                // One M3G light per engine light, created on first use and cached for the target;
                // a new Light starts in directional mode.
                Light sun = (Light) m3gObjects.get(light);
                if (sun == null) {
                    sun = new Light();
                    m3gObjects.put(light, sun);
                }
                sun.setColor(light.diffuseColor);
                // A directional light shines along its -z: z becomes the way to the light
                Vector3 z = scenePoint;
                z.set(light.position);
                viewMatrix.transformVector(z);
                z.normalize();
                // Helper up axis: y unless the direction is nearly vertical (|y| at 0.9 or more),
                // where x is used so that the cross product cannot vanish.
                lightY.set(Math.abs(z.y) < 0.9f ? 0 : 1, Math.abs(z.y) < 0.9f ? 1 : 0, 0);
                // x = up × z and y = z × x give an orthonormal basis around the light direction.
                lightX.setCross(lightY, z);
                lightX.normalize();
                lightY.setCross(z, lightX);
                sceneMatrix.setIdentity();
                // The basis vectors fill the columns, so the light's local z maps onto the
                // direction towards the light and its beam along -z points away from it.
                sceneMatrix.m00 = lightX.x; sceneMatrix.m10 = lightX.y; sceneMatrix.m20 = lightX.z;
                sceneMatrix.m01 = lightY.x; sceneMatrix.m11 = lightY.y; sceneMatrix.m21 = lightY.z;
                sceneMatrix.m02 = z.x; sceneMatrix.m12 = z.y; sceneMatrix.m22 = z.z;
                loadMatrix(modelTransform, sceneMatrix);
                g3d.addLight(sun, modelTransform);
            }

            for (int i = 0; i < count; i++) {
                Face face = (Face) queue.get(i);
                SceneGroup group = face.group;
                // Faces whose visibility check reports hidden are neither drawn nor counted.
                if (face.visibilityCheck != null && face.visibilityCheck.isHidden()) {
                    continue;
                }
                // Per-group planes change the projection only while their faces are drawn
                float groupNear = group.priority > 0 ? group.priority : view.nearPlane;
                float groupFar = group.cullDistance > 0 ? group.cullDistance : view.farPlane;
                if (groupNear != near || groupFar != far) {
                    near = groupNear;
                    far = groupFar;
                    camera.setPerspective(view.fieldOfView, aspect, near, far);
                    g3d.setCamera(camera, cameraTransform);
                }
                // Vertex and index data are built on the first draw and kept on the face.
                if (face.m3gVertices == null) {
                    buildM3gData(face);
                }
                VertexBuffer vertices = (VertexBuffer) face.m3gVertices;
                Material material = face.material;
                Appearance appearance = getAppearance(material);
                // Unlit materials draw without a texture; otherwise the diffuse texture is
                // preferred and the alpha texture is used only when there is none.
                Texture texture = material.unlit ? null
                        : material.texture != null ? material.texture : material.alphaTexture;
                if (texture != null) {
                    // Every time, so that a new frame or an upload after releaseTexture shows
                    createTexture(texture, material.texture != null ? Image2D.RGBA : Image2D.ALPHA);
                    Texture2D texture2D = texture.getFrame().texture;
                    // Offsets are 16.16 fixed point, so 32768 shifts by half a texture; mirrored
                    // flips u with a scale of -1.
                    texture2D.setTranslation(material.textureOffsetU / 65536f,
                            material.textureOffsetV / 65536f, 0);
                    texture2D.setScale(material.mirrored ? -1 : 1, 1, 1);
                    appearance.setTexture(0, texture2D);
                } else {
                    appearance.setTexture(0, null);
                }
                // The colour of unlit faces; a diffuse texture carries its own colour and alpha
                boolean baked = material.texture != null || material.alphaTexture != null;
                boolean white = material.texture != null && texture != null;
                // A textured material keeps alpha 255 because its texture holds the alpha;
                // otherwise alpha is 255 - transparency (64 gives 0xBF). A drawn diffuse texture
                // gets white, so M3G's default modulation shows it unchanged.
                vertices.setDefaultColor((baked ? 255 : 255 - material.transparency) << 24
                        | (white ? 0xFFFFFF : material.color));
                // The same model matrix as in the culling pass, here loaded into the shared model
                // transform.
                sceneMatrix.setProduct(group.worldTransform, face.transform);
                loadMatrix(modelTransform, sceneMatrix);
                g3d.render(vertices, (TriangleStripArray) face.m3gIndices, appearance,
                        modelTransform);
                // faceCount counts triangles, not faces.
                node.faceCount += face.faces.size;
            }
        } finally {
            g3d.releaseTarget();
            queue.clear();
        }
    }

    /**
     * Transparent when the material has transparency, or has an alpha texture that is blended
     * rather than alpha-tested.
     */
    private static boolean isTransparent(Material material) {
        return material.transparency != 0 || (material.alphaTexture != null && !material.alphaTest);
    }

    /** The cached Appearance of a material; first its textures get alpha as in applyMaterials. */
    private static Appearance getAppearance(Material material) {
        // Cached per material until the target changes, so the settings made below stay fixed from
        // then on.
        Appearance appearance = (Appearance) m3gObjects.get(material);
        if (appearance == null) {
            // Same rule as applyMaterials: the blend is skipped only when an alpha texture is
            // present and skipBlend is set.
            if (material.alphaTexture == null || !material.skipBlend) {
                blendTextures(material.texture, material.alphaTexture, material.transparency);
            }
            appearance = new Appearance();
            CompositingMode compositing = new CompositingMode();
            if (isTransparent(material)) {
                // Transparent faces blend and leave depth unwritten, so faces behind them still
                // draw.
                compositing.setBlending(CompositingMode.ALPHA);
                compositing.setDepthWriteEnable(false);
            }
            if (material.alphaTest) {
                // An alpha threshold of 0.5 drops fragments below half opacity.
                compositing.setAlphaThreshold(0.5f);
            }
            appearance.setCompositingMode(compositing);
            PolygonMode polygonMode = new PolygonMode();
            polygonMode.setCulling(material.doubleSided ? PolygonMode.CULL_NONE
                    : PolygonMode.CULL_BACK);
            polygonMode.setShading(material.flatShading ? PolygonMode.SHADE_FLAT
                    : PolygonMode.SHADE_SMOOTH);
            appearance.setPolygonMode(polygonMode);
            // Only a lightingMode above 2 on a lit material attaches an M3G material and so
            // enables lighting; otherwise faces take the vertex default colour.
            if (material.lightingMode > 2 && !material.unlit) {
                javax.microedition.m3g.Material lit = new javax.microedition.m3g.Material();
                lit.setColor(javax.microedition.m3g.Material.AMBIENT
                        | javax.microedition.m3g.Material.DIFFUSE, material.texture != null
                        ? 0xFFFFFFFF : (255 - material.transparency) << 24 | material.color);
                lit.setColor(javax.microedition.m3g.Material.EMISSIVE,
                        material.lightingMode == 5 ? material.emissiveColor : 0);
                appearance.setMaterial(lit);
            }
            m3gObjects.put(material, appearance);
        }
        return appearance;
    }

    /**
     * Builds the face's VertexBuffer (positions, texture coordinates, normals turned to the front)
     * and its TriangleStripArray of one 3-index strip a triangle.
     */
    private static void buildM3gData(Face face) {
        VertexData data = face.vertexData;
        // Positions are three 16.16 ints a vertex.
        int n = data.length / 3;
        VertexBuffer buffer = new VertexBuffer();
        short[] values = new short[n * 3];
        VertexArray positions = new VertexArray(n, 3, 2);
        // toShorts returns the scale that turns the shorts back into units.
        float scale = toShorts(data.data, data.offset, n * 3, values);
        positions.set(0, n, values);
        buffer.setPositions(positions, scale, null);
        if (face.texCoords != null) {
            values = new short[n * 2];
            VertexArray texCoords = new VertexArray(n, 2, 2);
            scale = toShorts(face.texCoords, 0, n * 2, values);
            texCoords.set(0, n, values);
            buffer.setTexCoords(0, texCoords, scale, null);
        }
        ObjectList triangles = face.faces;
        int count = triangles.size;
        // Each triangle is its own strip of length 3, so the indices keep list order.
        int[] indices = new int[count * 3];
        int[] lengths = new int[count];
        // Each vertex normal is the unweighted sum of the normals of every triangle using that
        // vertex.
        float[] sums = new float[n * 3];
        for (int i = 0; i < count; i++) {
            FaceIndices triangle = (FaceIndices) triangles.get(i);
            indices[i * 3] = triangle.index0;
            indices[i * 3 + 1] = triangle.index1;
            indices[i * 3 + 2] = triangle.index2;
            lengths[i] = 3;
            for (int k = i * 3; k < i * 3 + 3; k++) {
                int v = indices[k] * 3;
                sums[v] += triangle.normalX;
                sums[v + 1] += triangle.normalY;
                sums[v + 2] += triangle.normalZ;
            }
        }
        // The triangle normals point to the back side, so the sums are negated
        byte[] normals = new byte[n * 3];
        for (int v = 0; v < n * 3; v += 3) {
            // Each sum is normalised and stored as bytes in -127..127, so (0, 0, 2) becomes (0, 0,
            // -127). A zero sum, as on a vertex that no triangle uses, stays zero.
            float length = (float) Math.sqrt(sums[v] * sums[v] + sums[v + 1] * sums[v + 1]
                    + sums[v + 2] * sums[v + 2]);
            if (length > 0) {
                for (int k = v; k < v + 3; k++) {
                    normals[k] = (byte) (-127 * sums[k] / length);
                }
            }
        }
        VertexArray normalArray = new VertexArray(n, 3, 1);
        normalArray.set(0, n, normals);
        buffer.setNormals(normalArray);
        // Both are cached on the face, and renderScene builds them only while m3gVertices is null.
        face.m3gIndices = new TriangleStripArray(indices, lengths);
        face.m3gVertices = buffer;
    }

    /** Packs 16.16 values into shorts, shifted until the largest fits; returns the scale to 1.0. */
    private static float toShorts(int[] source, int offset, int count, short[] target) {
        // The largest magnitude decides the shift: 3.0 is 196608, which needs shift 3 to reach
        // 24576 and gives scale 8 / 65536; 24576 times that is 3.0 again.
        int max = 0;
        for (int i = 0; i < count; i++) {
            max = Math.max(max, Math.abs(source[offset + i]));
        }
        int shift = 0;
        while ((max >> shift) > 32767) {
            shift++;
        }
        // The shift drops low bits, so precision falls as the largest value grows; an all-zero
        // input keeps shift 0 and scale 1 / 65536.
        for (int i = 0; i < count; i++) {
            target[i] = (short) (source[offset + i] >> shift);
        }
        return (1 << shift) / 65536f;
    }
}
