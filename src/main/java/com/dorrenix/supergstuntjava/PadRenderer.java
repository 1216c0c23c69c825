package com.dorrenix.supergstuntjava;

import com.dorrenix.minifc.miniawt.GraphicsContext;

import unnamed.RenderTarget;
import unnamed.Texture;

/**
 * Draws the on-screen pad's icons over the flight.
 */
final class PadRenderer {
    static void setIcons(Texture folded, Texture expanded, Texture hintBox, Texture left, Texture right, Texture up, Texture down, Texture enter) { }
    static void drawControl(RenderTarget view, GraphicsContext graphics) { }
}
