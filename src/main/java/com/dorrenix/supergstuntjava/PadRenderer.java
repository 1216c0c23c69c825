package com.dorrenix.supergstuntjava;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.GraphicsContext;
import com.dorrenix.minifc.miniawt.VirtualTPad;

import unnamed.FrameOutput;
import unnamed.RenderTarget;
import unnamed.Texture;

/**
 * Draws the on-screen pad's icons over the flight.
 */
final class PadRenderer {
    /** Which of the icons shows pad button 0 to 4 (up, down, left, right, enter). */
    private static final int[] BUTTON_ICONS = { 5, 6, 3, 4, 7 };
    /** folded, expanded, hintBox, left, right, up, down, enter. */
    private static Texture[] icons = new Texture[8];
    /** The icons made drawable, made on first use. */
    private static Image[] images = new Image[8];

    static void setIcons(Texture folded, Texture expanded, Texture hintBox, Texture left, Texture right, Texture up, Texture down, Texture enter) {
        icons = new Texture[] { folded, expanded, hintBox, left, right, up, down, enter };
        // The images are cleared so the new icons are made again on use.
        images = new Image[8];
    }

    /** Draws the enabled pad over the view: each button its icon, or its box where none loaded. */
    static void drawControl(RenderTarget view, GraphicsContext graphics) {
        VirtualTPad tpad = Application.desktop.getTPad();
        // Nothing is drawn when there is no pad, the pad is off or the view is hidden.
        if (tpad == null || !tpad.enabled || !view.enabled) {
            return;
        }
        Graphics g = graphics.graphics;
        for (int i = 0; i < BUTTON_ICONS.length; i++) {
            VirtualTPad button = tpad.buttons(i);
            if (!button.enabled) {
                continue;
            }
            // BUTTON_ICONS maps button 0, up, to icon 5, the up texture.
            Image image = image(BUTTON_ICONS[i]);
            if (image == null) {
                button.paint(g);
            } else {
                // The icon is centred on its button, so icons of any size fit.
                g.drawImage(image, tpad.posX + button.posX + button.width / 2,
                        tpad.posY + button.posY + button.height / 2, Graphics.HCENTER | Graphics.VCENTER);
            }
        }
    }

    private static Image image(int index) {
        Texture icon = icons[index];
        // A missing icon stays null and its button is drawn as a box.
        if (images[index] == null && icon != null) {
            FrameOutput frame = icon.getFrame();
            // A frame without a pixel array already holds an image.
            if (frame.pixels == null) {
                images[index] = frame.image;
            } else {
                int[] argb = new int[frame.width * frame.height];
                // The frame's pixels start at offset, but createRGBImage reads from index 0, so
                // width x height pixels are copied out.
                System.arraycopy(frame.pixels, frame.offset, argb, 0, argb.length);
                images[index] = Image.createRGBImage(argb, frame.width, frame.height, frame.hasAlpha);
            }
        }
        return images[index];
    }
}
