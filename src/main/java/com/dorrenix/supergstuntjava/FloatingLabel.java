/*
 * A floating 3D text label drawn as a blended, double-sided billboard. render reuses an instance:
 * it places the billboard, prints a number or text into a shared 64x16 scratch image, copies those
 * pixels into the label's own texture and makes black pixels transparent. update then makes the
 * billboard rise, wobble and grow each frame until four seconds have passed, and then hides it
 * again.
 */
package com.dorrenix.supergstuntjava;

import javax.microedition.lcdui.Graphics;

import unnamed.RenderHelper;
import unnamed.Material;
import unnamed.TextBuffer;
import unnamed.BillboardMesh;
import unnamed.FrameOutput;
import unnamed.Face;
import unnamed.Tuple3Base;
import unnamed.Texture;
import unnamed.Vector3;
import unnamed.Matrix4;
import unnamed.BitmapFont;
import unnamed.GlUtil;
import unnamed.MathUtil;

public final class FloatingLabel {

    private static float LIFETIME = 4.0F;

	private FlightScene game;

	public BillboardMesh billboard;
	private Material appearance;
	private Face rootNode;
	private BitmapFont font;

    public float elapsed;
    private float spinSpeed;
    private Vector3 position = new Vector3();
    private Vector3 velocity = new Vector3();
    private Vector3 tempVector = new Vector3();

    /**
     * Static scratch image and text buffer are shared by all labels. render fills them and copies
     * them out within one call, so two labels must not render at the same time.
     */
    private static FrameOutput textureImage = new FrameOutput(64, 16, false);
    private static TextBuffer labelText = TextBuffer.create();

    public FloatingLabel(FlightScene game) {
		this.game = game;
		font = this.game.getFont("fontCanvasRed");
		Texture texture = new Texture(64, 16, true);
		billboard = new BillboardMesh(0.8F, 4, 1, 2, texture, texture, false);
		rootNode = billboard.getRootFace();
		rootNode.tag = this;
		appearance = rootNode.material;
		appearance.blended = true;
		appearance.color = 0xFF000000;
		appearance.blendMode = 2;
		appearance.doubleSided = true;
		billboard.initialize();
		// Starts hidden; render makes it visible and update hides it again after LIFETIME.
		billboard.visible = false;
		billboard.state = 2;
	}

	/**
	 * Reuses this label: resets its age and speed, places it and redraws its texture. A non-null
	 * text is shown in place of score.
	 */
	public final void render(Matrix4 transformMatrix, Vector3 origin, float distance, int score, String text) {
        elapsed = 0.0F;
        billboard.visible = true;
        spinSpeed = 0.05F;

        position.set(0.0F, 0.0F, distance);
        transformMatrix.transformVector(position);
        transformMatrix.transformPoint(origin);
        tempVector.set((Tuple3Base) origin);
        billboard.transform.setTranslationFrom(tempVector);

        appearance.fadeLevel = 0;
        appearance.blendMode = 2;

        if (text != null) {
            labelText.setString(text);
        } else {
            labelText.setInt(score);
        }

        Graphics paintContext = textureImage.graphics;
        textureImage.clear(0);
        font.drawText(paintContext, 0, 0, 64, 16, labelText, 16, 1);

        Texture targetResource = appearance.texture;
        // The texture is released through the active engine's helper before its pixels are
        // rewritten; engine types other than 1 and 2 skip this step.
        if (game.app.graphicsEngineType == 1) {
            RenderHelper.releaseTexture(targetResource);
        } else if (game.app.graphicsEngineType == 2) {
            GlUtil.releaseTexture(targetResource);
        }

        // Copy the drawn text into the texture's pixel buffer
        FrameOutput imageDestination = appearance.texture.image;
        imageDestination.dirty = true;
        // getRGB with a scan length of 64 writes the 64x16 image row by row into the pixel buffer,
        // starting at its offset.
        textureImage.image.getRGB(
            imageDestination.pixels,
            imageDestination.offset,
            64,
            0,
            0,
            64,
            16
        );

        int[] pixelData = imageDestination.pixels;
        int currentOffset = imageDestination.offset;
        int loopEnd = currentOffset + imageDestination.count;

        // Opaque black background pixels become fully transparent
        for (int i = currentOffset; i < loopEnd; i++) {
            int rgb = pixelData[i];
            // Only exact opaque black is changed: 0xFF000000 & 0x00FFFFFF gives 0, which is fully
            // transparent, while every other colour keeps its alpha.
            boolean isBlack = rgb == 0xFF000000;
            if (isBlack) {
                rgb &= 0x00FFFFFF;
                pixelData[i] = rgb;
            }
        }
	}

	public final void update(float deltaSeconds) {
        elapsed += deltaSeconds;
        // Past four seconds the label hides and switches blend mode; render resets both when the
        // label is reused.
        if (elapsed >= LIFETIME) {
            billboard.visible = false;
            appearance.blendMode = 1;
            return;
        }

        float angle = game.app.playTime * 15.0F;
        // Rise speed grows by 0.1 per second and is added to position.y on every call, so the
        // upward offset accelerates.
        spinSpeed += deltaSeconds * 0.1F;
        position.y += spinSpeed;

        // Each step is position times dt, plus a circular wobble of 0.028 in x and z driven by
        // playTime.
        velocity.set(
            position.x * deltaSeconds + (0.028F * MathUtil.sin(angle)),
            position.y * deltaSeconds,
            position.z * deltaSeconds + (0.028F * MathUtil.cos(angle))
        );

        billboard.transform.getTranslation(tempVector);
        tempVector.add(velocity);
        billboard.transform.setTranslationFrom(tempVector);

        // Scale grows linearly from 0.2 at the start to 0.8 at the four-second limit.
        float scale = 0.2F + elapsed * 0.15F;
        rootNode.scale.set(scale, scale, scale);
    }
}
