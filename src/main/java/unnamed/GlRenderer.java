/*
 * Sets up an OpenGL ES 1.x context through EGL and draws a scene target's groups of faces with it.
 * The constructor picks a config with a 16-bit depth buffer, creates the context and window
 * surface, fixes global GL state and loads up to maxLights lights from the target. renderFrame
 * updates the target, queues each enabled face of the visible groups with a sort key, sorts the
 * queue, then draws each face and changes material state only when the material differs from the
 * last one drawn. present clears the letterbox bars and swaps buffers, and releaseEgl undoes the
 * constructor's EGL work.
 */
package unnamed;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Viewport;

import javax.microedition.khronos.egl.EGL10;
import javax.microedition.khronos.egl.EGL11;
import javax.microedition.khronos.egl.EGLConfig;
import javax.microedition.khronos.egl.EGLContext;
import javax.microedition.khronos.egl.EGLDisplay;
import javax.microedition.khronos.egl.EGLSurface;
import javax.microedition.khronos.opengles.GL10;

public final class GlRenderer extends RenderNode {
    /**
     * Shared by every instance: it is fetched only by the first constructor call that finds it
     * null.
     */
    public static EGL10 egl;
    private EGLDisplay display;
    private EGLContext eglContext;
    private EGLSurface eglSurface;
    private EGLConfig eglConfig;
    public GL10 gl;
    /**
     * Scratch vector reused for every group, and tempPosition for every face, on each frame.
     */
    private Vector3 viewPosition = new Vector3();
    private Vector3 tempPosition = new Vector3();
    private Matrix4 texMatrix = new Matrix4();
    private Matrix4 modelViewMatrix = new Matrix4();
    /**
     * Holds group world transform times face transform. It is shared between the queueing loop and
     * the drawing loop, so the drawing loop must recompute it for each face.
     */
    private Matrix4 viewMatrix;
    private boolean lighting;
    private boolean texturing;
    /**
     * True until the first transparent face in the drawing loop turns blending on; nothing turns
     * it back off within that loop.
     */
    private boolean blendDisabled;
    private Object nativeWindow;
    /**
     * Read from GL_MAX_LIGHTS; target lights at or past this index never receive light parameters.
     */
    private int maxLights;

    public GlRenderer(RenderTarget target) {
        super(2, target);
        viewMatrix = new Matrix4();

        // Window handle used for the window surface below; releaseEgl drops it.
        nativeWindow = Application.desktop.getNativeWindow();

        // Initialize EGL
        if (egl == null) {
            egl = (EGL10) EGLContext.getEGL();
        }
        display = egl.eglGetDisplay(EGL10.EGL_DEFAULT_DISPLAY);
        int[] version = new int[2];
        // The major and minor EGL version are written into this array but are not read afterwards.
        egl.eglInitialize(display, version);

        EGLConfig[] configs = new EGLConfig[1];
        int[] outParams = new int[1];

        // Attribute list terminated by EGL_NONE; it asks for at least 16 depth bits, which the
        // depth test enabled below needs.
        int[] eglAttribs = {EGL10.EGL_DEPTH_SIZE, 16, EGL10.EGL_NONE};
        egl.eglChooseConfig(display, eglAttribs, configs, 1, outParams);

        // outParams[0] is the number of matching configs; with zero the constructor returns before
        // any context exists, so gl stays null.
        if (outParams[0] == 0) {
            Application.throwException("The device does not support OpenGL: no valid EGLConfig.");
            return;
        }

        eglConfig = configs[0];
        // EGL_NO_CONTEXT means this context shares no objects with another.
        eglContext = egl.eglCreateContext(display, eglConfig, EGL10.EGL_NO_CONTEXT, null);
        eglSurface = egl.eglCreateWindowSurface(display, eglConfig, nativeWindow, null);
        // The context must be current on this thread before getGL and before any gl call below.
        egl.eglMakeCurrent(display, eglSurface, eglSurface, eglContext);

        // Get OpenGL interface
        gl = (GL10) eglContext.getGL();

        // Initialize OpenGL state
        GlUtil.init(gl);

        gl.glEnable(GL10.GL_DEPTH_TEST);
        gl.glDepthFunc(GL10.GL_LESS);

        // 0x8000 is 0.5 in the 16.16 fixed point that the x-suffixed calls take, so once alpha
        // testing is enabled only fragments with alpha above one half are drawn.
        gl.glAlphaFuncx(GL10.GL_GREATER, 0x8000);

        gl.glFrontFace(GL10.GL_CCW);
        gl.glCullFace(GL10.GL_BACK);
        // Normals are not renormalized after the modelview transform, so a scaling transform also
        // scales lighting.
        gl.glDisable(GL10.GL_NORMALIZE);
        gl.glDisable(GL10.GL_DITHER);

        gl.glPixelStorei(GL10.GL_UNPACK_ALIGNMENT, 4);
        // Wrap modes apply to whatever 2D texture is bound at this point.
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_S, GL10.GL_REPEAT);
        gl.glTexParameterf(GL10.GL_TEXTURE_2D, GL10.GL_TEXTURE_WRAP_T, GL10.GL_REPEAT);

        // Get some settings
        int[] temp = new int[1];
        gl.glGetIntegerv(GL10.GL_MAX_LIGHTS, temp, 0);
        maxLights = temp[0];

        // One-sided lighting: back faces are lit with the front-facing normal.
        gl.glLightModelx(GL10.GL_LIGHT_MODEL_TWO_SIDE, 0);

        // Initialize renderer state
        makeCurrent();

        int globalAmbient = target.ambientColor;
        // The scene ambient color gets full alpha, and every enabled light below reuses the same
        // color as its ambient term.
        gl.glLightModelxv(GL10.GL_LIGHT_MODEL_AMBIENT, GlUtil.toFixedColor(globalAmbient, 0xFF), 0);

        // Initialize lights
        ObjectList lights = target.lights;
        int lightCount = target.lights.size;
        // With 10 lights and maxLights 8, lights 0 to 7 are configured and enabled, and indices 8
        // and 9 take the disable branch.
        for (int i = 0; i < lightCount; i++) {
            int lightId = GL10.GL_LIGHT0 + i;
            if (i < maxLights) {
                Light light = (Light) lights.get(i);
                // GL transforms a light position by the modelview matrix current when it is set,
                // so renderFrame sends the positions again after loading the camera matrix.
                gl.glLightxv(lightId, GL10.GL_POSITION, GlUtil.toFixedVector(light.position, 0.0F), 0);
                gl.glLightxv(lightId, GL10.GL_AMBIENT, GlUtil.toFixedColor(globalAmbient, 0xFF), 0);
                gl.glLightxv(lightId, GL10.GL_DIFFUSE, GlUtil.toFixedColor(light.diffuseColor, 0xFF), 0);
                gl.glLightxv(lightId, GL10.GL_SPECULAR, GlUtil.toFixedColor(light.specularColor, 0xFF), 0);
                gl.glEnable(lightId);
            } else {
                gl.glDisable(lightId);
            }
        }
    }

    /**
     * The context is unbound before the surface and context are destroyed and the display
     * terminated; after this call gl cannot be used.
     */
    public final void releaseEgl() {
        nativeWindow = null;
        egl.eglMakeCurrent(display, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_SURFACE, EGL10.EGL_NO_CONTEXT);
        egl.eglDestroySurface(display, eglSurface);
        egl.eglDestroyContext(display, eglContext);
        egl.eglTerminate(display);
        GlUtil.release();
    }

    /**
     * Binds this renderer's context only when the thread has none current; another context that is
     * already current stays current.
     */
    public final void makeCurrent() {
        if (egl.eglGetCurrentContext() == EGL10.EGL_NO_CONTEXT) {
            egl.eglMakeCurrent(display, eglSurface, eglSurface, eglContext);
        }
    }

    public final void present() {
        // Clear the bars around a viewport that is smaller than the screen
        if (!Viewport.fillsScreen) {
            int offsetX = Viewport.offsetX;
            int offsetY = Viewport.offsetY;
            int viewWidth = Viewport.width;
            int viewHeight = Viewport.height;
            int displayWidth = Application.width;
            int displayHeight = Application.height;
            if (viewHeight < displayHeight || viewWidth < displayWidth) {
                gl.glEnable(GL10.GL_SCISSOR_TEST);

                gl.glClearColorx(0, 0, 0, 0);

                // Only one branch runs, so when both sizes are smaller only the top and bottom
                // bars are cleared. Example: display 320x480, view 320x400, offsetY 40 gives
                // scissor boxes (0,0,320,40) and (0,440,320,40).
                if (viewHeight < displayHeight) {
                    gl.glScissor(0, 0, viewWidth, offsetY);
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

                    gl.glScissor(0, displayHeight - offsetY, viewWidth, offsetY);
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                } else if (viewWidth < displayWidth) {
                    // Example: display width 480, view width 400, offsetX 40 gives boxes
                    // (0,0,40,h) and (439,0,41,h); the right bar is one pixel wider.
                    gl.glScissor(0, 0, offsetX, displayHeight);
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);

                    gl.glScissor(displayWidth - offsetX - 1, 0, offsetX + 1, displayHeight);
                    gl.glClear(GL10.GL_COLOR_BUFFER_BIT);
                }

                // Scissor testing is turned off again so later frames draw unclipped; the clear
                // color stays black.
                gl.glDisable(GL10.GL_SCISSOR_TEST);
            }
        }

        egl.eglSwapBuffers(display, eglSurface);
        // The error is read right after the swap; EGL_CONTEXT_LOST means the context and all its
        // GL objects are gone.
        boolean restart = egl.eglGetError() == EGL11.EGL_CONTEXT_LOST;

        if (restart) {
            // The GL context is gone; restart the application with the same arguments
            target.runner.running = false;
            String commandLineArguments = Application.getCommandLineArguments();
            Application.restart(commandLineArguments != null ? commandLineArguments : "");
        }
    }

    public final FrameOutput getOutput() {
        // Always null: this renderer provides no frame output.
        return null;
    }

    public final void renderFrame(float frameTime) {
        if (frameTime > 0) {
            // fadeToggle flips only when time advanced, letting fades run at most once per real
            // frame.
            fadeToggle = !fadeToggle;
        }

        // Clearing the cached material makes the first face drawn in this frame load its full
        // material state.
        currentMaterial = null;

        makeCurrent();

        // The target is updated before its fog, camera and lights are read below.
        target.update();

        // Set up linear fog
        Fog fog = target.fog;
        if (fog != null) {
            // Only the linear fog parameters are set here; fog is enabled or disabled per face in
            // the drawing loop.
            gl.glFogx(GL10.GL_FOG_MODE, GL10.GL_LINEAR);
            gl.glFogf(GL10.GL_FOG_START, fog.start);
            gl.glFogf(GL10.GL_FOG_END, fog.end);
        }
        // Only the depth buffer is cleared; the color buffer is left as it is.
        gl.glClear(GL10.GL_DEPTH_BUFFER_BIT);

        CameraBase camera = (CameraBase) target.camera;
        float fov = camera.fieldOfView;
        float near = camera.nearPlane;
        float far = camera.farPlane;

        // A copy of the camera's view matrix, which every group's world transform below is built
        // on.
        modelViewMatrix.set(camera.getViewMatrix());

        gl.glMatrixMode(GL10.GL_MODELVIEW);
        // Loaded before the light positions are sent, so those positions end up in eye space.
        GlUtil.loadMatrix(modelViewMatrix);

        // Update light positions
        int lightCount = target.lights.size;
        for (int i = 0; i < lightCount; i++) {
            if (i < maxLights) {
                Light light = (Light) target.lights.get(i);
                gl.glLightxv(GL10.GL_LIGHT0 + i, GL10.GL_POSITION, GlUtil.toFixedVector(light.position, 0.0F), 0);
            }
        }

        // Near and far planes in 16.16 fixed point; for example a nearPlane of 0.5 gives 32768.
        int defaultNear = (int) (camera.nearPlane * 65536);
        int defaultFar = (int) (camera.farPlane * 65536);

        // Per-frame counters kept in the superclass fields; the local groupCount and faceCount
        // below hide them, hence this. when they are incremented.
        groupCount = 0;
        vertexCount = 0;
        faceCount = 0;
        // Queue the visible faces of all groups
        ObjectList sceneGroups = target.groups;
        int groupCount = sceneGroups.size;
        for (int j = 0; j < groupCount; j++) {
            SceneGroup group = (SceneGroup) sceneGroups.get(j);
            if (!group.visible) {
                continue;
            }

            group.applyFade(frameTime, fadeToggle);

            // A positive priority or cullDistance overrides the camera's near or far plane for
            // this group.
            nearPlane = group.priority > 0 ? (int) (group.priority * 65536) : defaultNear;
            farPlane = group.cullDistance > 0 ? (int) (group.cullDistance * 65536) : defaultFar;

            group.pivot.set(group.transform);
            // The world transform is the view matrix times a copy of the group transform; a
            // nonzero state lets applyTransformMode change it further.
            group.worldTransform.setProduct(modelViewMatrix, group.pivot);
            if (group.state != 0) {
                applyTransformMode(group.state, modelViewMatrix, group.pivot, group.worldTransform);
            }

            // The eye-space origin of the group, used for group culling and for choosing a layer.
            group.worldTransform.getTranslation(viewPosition);

            // Mode 1 culls the whole group by its origin, using scale as the radius; mode 2 culls
            // each face further down.
            if (group.mode == 1
                    && isOutsideView(viewPosition, group.scale)) {
                continue;
            }

            this.groupCount++;

            ObjectList faces = group.objects;
            int faceCount = faces.size;
            if (group.layers != null) {
                // Pick a detail layer by distance
                int layerIndex = (int) Math.abs(viewPosition.z / group.depth) - 1;
                if (layerIndex >= 0) {
                    if (layerIndex >= group.layerCount) {
                        layerIndex = group.layerCount - 1;
                    }
                    faces = group.layers[layerIndex];
                    faceCount = faces.size;
                }
            }

            for (int i = 0; i < faceCount; i++) {
                Face face = (Face) faces.get(i);

                if (!face.enabled) {
                    continue;
                }

                Material material = face.material;
                // This transparency test is repeated in the drawing loop, and the two copies must
                // match.
                boolean transparent = material.transparency != 0 || (material.alphaTexture != null && !material.alphaTest);

                viewMatrix.setProduct(group.worldTransform, face.transform);

                viewMatrix.transformPointTo(face.restPosition, tempPosition);
                // Opaque faces are keyed by material, transparent ones by depth
                int drawOrder = (int) (tempPosition.z * 10);
                if (transparent) {
                    drawOrder += (int) (face.depthBias * 10);
                } else {
                    drawOrder = 0x04000000 + (System.identityHashCode(material) & 0x0000FFFF);
                }
                face.sortKey = drawOrder;

                // The sort key is set before this per-face cull, so culled faces still carry an
                // updated key.
                if (group.mode == 2 &&
                        isOutsideView(tempPosition, face.boundingRadius)) {
                    continue;
                }

                renderQueue.add(face);
            }
        }

        // Sort the queued faces by their keys
        int faceCount = renderQueue.size;
        if (faceCount != 0) {
            // Sorts the queue's backing array from its offset, over indices 0 to faceCount - 1
            // inclusive.
            sortByDepth(renderQueue.items, renderQueue.offset, 0, faceCount - 1);
        }

        // Draw the queued faces; blending starts at the first transparent one
        blendDisabled = true;
        gl.glDisable(GL10.GL_BLEND);
        gl.glDepthMask(true);

        for (int i = 0; i < faceCount; i++) {
            Face face = (Face) renderQueue.get(i);
            SceneGroup group = face.group;

            // The camera's perspective is narrowed to this group's planes and restored after the
            // face is drawn, even when the face turns out hidden.
            boolean customClip = group.priority > 0 || group.cullDistance > 0;
            if (customClip) {
                camera.setPerspective(fov,
                        group.priority > 0 ? group.priority : near,
                        group.cullDistance > 0 ? group.cullDistance : far);
            }

            boolean visible = true;
            if (face.visibilityCheck != null) {
                visible = !face.visibilityCheck.isHidden();
            }

            if (visible) {
                Material material = face.material;
                boolean transparent = material.transparency != 0 || (material.alphaTexture != null && !material.alphaTest);

                if (blendDisabled && transparent) {
                    gl.glEnable(GL10.GL_BLEND);
                    gl.glBlendFunc(GL10.GL_SRC_ALPHA, GL10.GL_ONE_MINUS_SRC_ALPHA);
                    gl.glDepthMask(false);
                    blendDisabled = false;
                }

                // Recomputed because the queueing loop left viewMatrix holding the last queued
                // face's transform.
                viewMatrix.setProduct(face.group.worldTransform, face.transform);

                if (face.vertexBuffer == null) {
                    // The vertex buffer is built only on the face's first draw.
                    face.buildVertexBuffer(2);
                }

                boolean lightingEnabled = target.lightingEnabled;

                // When scene lighting is off, mode 1 is used, which builds no normals.
                int shadingMode = lightingEnabled ? material.lightingMode : 1;

                gl.glHint(GL10.GL_PERSPECTIVE_CORRECTION_HINT, face.perspectiveCorrection ?
                        GL10.GL_NICEST : GL10.GL_FASTEST);

                gl.glMatrixMode(GL10.GL_MODELVIEW);
                GlUtil.loadMatrix(viewMatrix);

                if (fog != null && face.fogEnabled) {
                    gl.glEnable(GL10.GL_FOG);
                    // A face fog color of -1 falls back to the scene fog color.
                    int fogColor = face.fogColor == -1 ? fog.color : face.fogColor;
                    gl.glFogxv(GL10.GL_FOG_COLOR, GlUtil.toFixedColor(fogColor, 0xFF), 0);
                } else {
                    gl.glDisable(GL10.GL_FOG);
                }

                // Each depthLayer step moves the depth range down by 0.1: layer 0 gives [0.1,
                // 1.0], layer 1 gives [0, 0.9], and layer 2 gives [0, 0.8] after -0.1 is clamped
                // to 0.
                float depthFactor = face.depthLayer * 0.1f;
                float depthMin = 0.1f - depthFactor;
                if (depthMin < 0) {
                    depthMin = 0;
                }
                float depthMax = 1 - depthFactor;
                gl.glDepthRangex((int) (depthMin * 65536), (int) (depthMax * 65536));

                // Normals are built only for modes above 2, which match the lightModel > 2
                // condition that enables lighting.
                if (shadingMode > 2) {
                    if (face.faceNormals == null) {
                        face.computeFaceNormals();
                    }
                    if (face.normalBuffer == null) {
                        face.buildNormalBuffer(workBuffer);
                    }
                }
                // texCoordMode records which coordinates were built last (3 for the bump-map path,
                // 2 otherwise), so they are rebuilt only when the path changes.
                if ((material.bump != null) && shadingMode == 5) {
                    if (face.texCoordMode != 3) {
                        face.texCoordMode = 3;
                        face.buildTexCoords(workBuffer);
                    }
                } else {
                    if (face.texCoordMode != 2) {
                        face.texCoordMode = 2;
                        if ((material.texture != null)
                                || (material.alphaTexture != null)) {
                            face.buildTexCoords(workBuffer);
                        }
                    }
                }

                // The material state below is applied only when the material changes, which is why
                // faces that share a material should be drawn in a row.
                if (currentMaterial != material) {
                    currentMaterial = material;

                    Texture diffuseMap = material.texture;
                    Texture alphaMap = material.alphaTexture;
                    Texture envMap = material.bump;

                    gl.glMatrixMode(GL10.GL_TEXTURE);
                    if (envMap == null) {
                        boolean mirrored = material.mirrored;
                        int offsetU = material.textureOffsetU;
                        int offsetV = material.textureOffsetV;
                        if (offsetU == 0 && offsetV == 0 && !mirrored) {
                            gl.glLoadIdentity();
                        } else {
                            // Offsets are 16.16 fixed point
                            texMatrix.setTranslation(offsetU * 1.5258789e-05F, offsetV * 1.5258789e-05F, 0.0F);
                            if (mirrored) {
                                texMatrix.m00 = -1.0F;
                            }
                            GlUtil.loadMatrix(texMatrix);
                        }
                    } else {
                        texMatrix.setIdentity();
                        // With a bump map, the texture matrix takes the linear part of the current
                        // face's viewMatrix.
                        texMatrix.setLinear(viewMatrix);

                        GlUtil.loadMatrix(texMatrix);
                    }

                    int lightModel = material.lightingMode;
                    boolean unlit = material.unlit;
                    if (unlit) {
                        // An unlit material is treated as light model 1, which never turns
                        // lighting on and drops transparency below.
                        lightModel = 1;
                    }
                    // Without the scene's lights no normals are built, so nothing is lit
                    lighting = lightModel > 2 && lightingEnabled;

                    int color = material.color;
                    int transparency = material.transparency;
                    if (lightModel == 1 || lightModel == 3) {
                        transparency = 0;
                    }

                    // An unlit material is drawn untextured even when it has maps.
                    texturing = (!unlit) &&
                            (diffuseMap != null || alphaMap != null || envMap != null);

                    // Alpha testing is off unless an alpha-tested alpha map turns it on below.
                    gl.glDisable(GL10.GL_ALPHA_TEST);

                    gl.glShadeModel(material.flatShading ? GL10.GL_FLAT : GL10.GL_SMOOTH);

                    if (material.doubleSided) {
                        gl.glDisable(GL10.GL_CULL_FACE);
                    } else {
                        gl.glEnable(GL10.GL_CULL_FACE);
                    }

                    if (texturing) {
                        if (diffuseMap != null) {
                            // With a diffuse map the base color becomes mid gray.
                            color = 0x808080;
                        }

                        gl.glEnable(GL10.GL_TEXTURE_2D);
                        // MODULATE lets the lit color scale the texture; REPLACE shows the texture
                        // color alone.
                        gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE,
                                lighting ? GL10.GL_MODULATE : GL10.GL_REPLACE);

                        if (alphaMap != null) {
                            int alphaReference;
                            if (material.alphaTest) {
                                gl.glEnable(GL10.GL_ALPHA_TEST);
                                alphaReference = material.alphaReference;
                            } else {
                                // Without alpha testing, -1 is passed as the reference value.
                                alphaReference = -1;
                            }

                            GlUtil.composeAlphaTexture(diffuseMap, alphaMap,
                                    transparency, alphaReference);
                            if (diffuseMap == null) {
                                // With only an alpha map, that map is bound as luminance-alpha in
                                // GL_BLEND texture mode.
                                GlUtil.bindTexture(alphaMap, GL10.GL_LUMINANCE_ALPHA);

                                gl.glTexEnvx(GL10.GL_TEXTURE_ENV, GL10.GL_TEXTURE_ENV_MODE, GL10.GL_BLEND);
                            }
                            // The transparency was already passed to composeAlphaTexture; zeroing
                            // it keeps the vertex alpha and glColor alpha below fully opaque.
                            transparency = 0;
                        } else if (transparency != 0) {
                            GlUtil.composeTexture(diffuseMap, null,
                                    transparency);
                        }

                        if (diffuseMap != null) {
                            GlUtil.bindTexture(diffuseMap, GL10.GL_RGBA);
                        }

                        if (envMap != null) {
                            // The environment map replaces the material color
                            color = 0xFFFFFF;
                            GlUtil.composeTexture(envMap, null,
                                    transparency);

                            GlUtil.bindTexture(envMap, GL10.GL_RGBA);
                        }
                    } else {
                        gl.glDisable(GL10.GL_TEXTURE_2D);
                    }

                    if (lighting) {
                        // Light model 3 uses the color as ambient, white as diffuse when textured,
                        // and no specular, emission or shininess.
                        if (lightModel == 3) {
                            gl.glMaterialxv(GL10.GL_FRONT_AND_BACK,
                                    GL10.GL_AMBIENT, GlUtil.toFixedColor(color, 0xFF), 0);
                            gl.glMaterialxv(GL10.GL_FRONT_AND_BACK,
                                    GL10.GL_DIFFUSE,
                                    GlUtil.toFixedColor(texturing ? 0xFFFFFF : color, 0xFF), 0);
                            gl.glMaterialxv(GL10.GL_FRONT_AND_BACK,
                                    GL10.GL_SPECULAR, GlUtil.toFixedColor(0, 0xFF), 0);
                            gl.glMaterialxv(GL10.GL_FRONT_AND_BACK,
                                    GL10.GL_EMISSION, GlUtil.toFixedColor(0, 0xFF), 0);
                            gl.glMaterialx(GL10.GL_FRONT_AND_BACK,
                                    GL10.GL_SHININESS, 0);
                        } else {
                            // Gray specular from specularLevel; emission only for light model 5.
                            // Without a diffuse map, transparency 0x40 gives vertex alpha 0xFF -
                            // 0x40 = 0xBF.
                            int specCol =
                                    ColorUtil.rgb(material.specularLevel,
                                            material.specularLevel,
                                            material.specularLevel);
                            int emisCol = 0;
                            if (lightModel == 5) {
                                emisCol = material.emissiveColor;
                            }
                            int vertexAlpha;
                            if (diffuseMap != null) {
                                vertexAlpha = 0xFF;
                            } else {
                                vertexAlpha = 0xFF - transparency;
                            }
                            gl.glMaterialxv(GL10.GL_FRONT_AND_BACK,
                                    GL10.GL_AMBIENT,
                                    GlUtil.toFixedColor(color, vertexAlpha), 0);
                            gl.glMaterialxv(GL10.GL_FRONT_AND_BACK,
                                    GL10.GL_DIFFUSE,
                                    GlUtil.toFixedColor(texturing ? emisCol != 0 ? 0 : 0xFFFFFF : color, vertexAlpha), 0);
                            gl.glMaterialxv(GL10.GL_FRONT_AND_BACK,
                                    GL10.GL_SPECULAR, GlUtil.toFixedColor(specCol, 0xFF), 0);
                            gl.glMaterialxv(GL10.GL_FRONT_AND_BACK,
                                    GL10.GL_EMISSION, GlUtil.toFixedColor(emisCol, 0xFF), 0);
                            gl.glMaterialx(GL10.GL_FRONT_AND_BACK,
                                    GL10.GL_SHININESS, 100);
                        }
                    }

                    if (lighting) {
                        gl.glEnable(GL10.GL_LIGHTING);
                    } else {
                        gl.glDisable(GL10.GL_LIGHTING);
                        // When lighting is off, the constant color carries the material color with
                        // alpha 0xFF minus transparency.
                        int[] vcolor = GlUtil.toFixedColor(color, 0xFF - transparency);
                        gl.glColor4x(vcolor[0], vcolor[1], vcolor[2], vcolor[3]);
                    }
                }

                int vertexLength = face.triangleCount;

                int min = face.firstTriangle;
                int max = face.lastTriangle;

                // A negative bound draws the whole face. When max < min the range wraps: with 100
                // triangles, first 80 and last 20, max becomes 120, and triangles 80 to 99 and
                // then 0 to 19 are drawn.
                if (min < 0 || max < 0) {
                    min = 0;
                    max = vertexLength;
                } else if (max < min) {
                    max += vertexLength;
                }

                gl.glEnableClientState(GL10.GL_VERTEX_ARRAY);
                gl.glVertexPointer(3, GL10.GL_FIXED,
                        0, face.vertexBuffer);

                if (texturing) {
                    gl.glEnableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                    gl.glTexCoordPointer(2, GL10.GL_FIXED,
                            0, face.texCoordBuffer);
                } else {
                    gl.glDisableClientState(GL10.GL_TEXTURE_COORD_ARRAY);
                }

                if (lighting) {
                    gl.glEnableClientState(GL10.GL_NORMAL_ARRAY);
                    gl.glNormalPointer(GL10.GL_FIXED, 0, face.normalBuffer);
                } else {
                    gl.glDisableClientState(GL10.GL_NORMAL_ARRAY);
                }

                if (max <= vertexLength) {
                    int numTriangles = max - min;
                    // The position is min triangles times three indices times 2 bytes per 16-bit
                    // index.
                    face.indexBuffer.position(min * 3 * 2);
                    gl.glDrawElements(GL10.GL_TRIANGLES, numTriangles * 3,
                            GL10.GL_UNSIGNED_SHORT, face.indexBuffer);

                    // The faceCount field counts triangles drawn, not faces.
                    this.faceCount += numTriangles;
                } else {
                    int numTriangles;
                    // The range wraps past the end of the index buffer

                    numTriangles = vertexLength - min;
                    face.indexBuffer.position(min * 3 * 2);
                    gl.glDrawElements(GL10.GL_TRIANGLES, numTriangles * 3,
                            GL10.GL_UNSIGNED_SHORT, face.indexBuffer);

                    this.faceCount += numTriangles;

                    numTriangles = max - vertexLength;
                    face.indexBuffer.position(0);
                    gl.glDrawElements(GL10.GL_TRIANGLES, numTriangles * 3,
                            GL10.GL_UNSIGNED_SHORT, face.indexBuffer);

                    this.faceCount += numTriangles;
                }
            }

            if (customClip) {
                // Restores the camera's own near and far planes after a group override.
                camera.setPerspective(fov, near, far);
            }
        }

        // Depth writes are restored for the next frame, since transparent faces turned them off.
        gl.glDepthMask(true);

        // Clear the render queue
        renderQueue.clear();

        // Only flushes the commands; the buffer swap happens in present.
        gl.glFlush();
    }
}
