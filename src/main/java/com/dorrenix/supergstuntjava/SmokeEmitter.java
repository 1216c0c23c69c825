package com.dorrenix.supergstuntjava;

import unnamed.Matrix4;
import unnamed.RenderTarget;
import unnamed.SceneGroup;

/**
 * Smoke puffs in one colour behind a wing tip: at most maxPuffs, one each interval seconds while
 * update is called, each living lifetime seconds. All emitters share the static smokeModel.
 */
public final class SmokeEmitter {
    public static SceneGroup smokeModel;
    public SmokeEmitter(FlightScene game, RenderTarget world, int color, int maxPuffs, float interval, float lifetime) { }
    public final void resetEmitter() { }
    public final void advancePuffs(float dt) { }
    /** Emits from the position of at while puffs are due. */
    public final void update(Matrix4 at, float speed, float dt) { }
}
