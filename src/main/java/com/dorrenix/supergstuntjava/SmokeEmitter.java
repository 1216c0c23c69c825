package com.dorrenix.supergstuntjava;

import unnamed.BillboardMesh;
import unnamed.Face;
import unnamed.FrameOutput;
import unnamed.Material;
import unnamed.Matrix4;
import unnamed.RenderTarget;
import unnamed.SceneGroup;
import unnamed.Texture;

/**
 * Smoke puffs in one colour behind a wing tip: at most maxPuffs, one each interval seconds while
 * update is called, each living lifetime seconds. All emitters share the static smokeModel.
 */
public final class SmokeEmitter {
    public static SceneGroup smokeModel;

    private final SceneGroup[] puffs;
    private final float[] ages;
    private final float interval, lifetime;
    private float timer;
    private int next;

    public SmokeEmitter(FlightScene game, RenderTarget world, int color, int maxPuffs, float interval, float lifetime) {
        this.interval = interval;
        this.lifetime = lifetime;
        // The first emitter makes the model; all later ones copy it.
        if (smokeModel == null) smokeModel = createModel();
        puffs = new SceneGroup[maxPuffs];
        ages = new float[maxPuffs];
        for (int i = 0; i < maxPuffs; i++) {
            SceneGroup puff = smokeModel.copy();
            // State 2 turns the puff to the camera.
            puff.state = 2;
            puff.visible = false;
            Material material = ((Face) puff.objects.get(0)).material;
            material.color = color;
            material.blended = true;
            world.put("smoke", puff);
            puffs[i] = puff;
        }
    }

    /** A 2 x 2 billboard whose alpha map is a soft round spot. */
    private static SceneGroup createModel() {
        Texture spot = new Texture(16, 16, true);
        FrameOutput frame = spot.getFrame();
        for (int y = 0; y < 16; y++) {
            for (int x = 0; x < 16; x++) {
                // dx and dy are twice the distance from the spot's centre at 7.5. Example: pixel
                // (7, 7) gets alpha 253; pixel (0, 7) gets 0.
                int dx = 2 * x - 15, dy = 2 * y - 15;
                int a = Math.max(0, 255 - (dx * dx + dy * dy) * 255 / 225);
                // Each colour channel holds the same grey as the alpha.
                frame.pixels[y * 16 + x] = a << 24 | a * 0x010101;
            }
        }
        BillboardMesh model = new BillboardMesh(2, 1, 1, 1, null, spot, false);
        model.initialize();
        return model;
    }

    public final void resetEmitter() {
        for (int i = 0; i < puffs.length; i++) puffs[i].visible = false;
        // Ages need no reset: each emitted puff restarts at 0.
        timer = 0;
    }

    /** Ages the puffs: they grow and fade, and hide at the end of their lifetime. */
    public final void advancePuffs(float dt) {
        for (int i = 0; i < puffs.length; i++) {
            if (!puffs[i].visible) continue;
            ages[i] += dt;
            if (ages[i] >= lifetime) puffs[i].visible = false;
            else age(i);
        }
    }

    private void age(int i) {
        // Puffs grow from 0.3 to full size and fade from 96 to 255 transparency. Example: at half
        // their life, scale 0.65 and transparency 175.
        float t = ages[i] / lifetime, s = 0.3f + 0.7f * t;
        Face face = (Face) puffs[i].objects.get(0);
        face.scale.set(s, s, s);
        face.material.transparency = 96 + (int) (159 * t);
    }

    /**
     * Emits from the position of at while puffs are due; the puffs stay where they were left, so
     * speed is not needed. The oldest puff is reused when all are alive.
     */
    public final void update(Matrix4 at, float speed, float dt) {
        timer += dt;
        // At most one puff per call; the remaining time stays in timer for later calls.
        if (timer < interval) return;
        timer -= interval;
        int i = next;
        // A ring of puffs: the next one is the oldest.
        next = (i + 1) % puffs.length;
        ages[i] = 0;
        // The matrix's translation column gives the emitting position.
        puffs[i].transform.setTranslation(at.m03, at.m13, at.m23);
        puffs[i].visible = true;
        age(i);
    }
}
