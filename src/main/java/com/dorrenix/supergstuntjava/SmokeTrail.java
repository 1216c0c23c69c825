package com.dorrenix.supergstuntjava;

import java.util.Vector;

import javax.microedition.lcdui.Graphics;

import unnamed.GuiLayout;
import unnamed.GuiWidget;

/**
 * The console's radar: takes the place of the layout's radar widget and shows a blip for each
 * aircraft, the field's radius filling the widget.
 */
public final class SmokeTrail extends GuiWidget {
    private final float sceneScale;
    /** The aircraft shown; the first is the player's. */
    private final Vector aircraft = new Vector();

    public SmokeTrail(GuiLayout layout, GuiWidget radar, float sceneScale) {
        this.sceneScale = sceneScale;
        name = radar.name;
        type = radar.type;
        x = radar.x;
        y = radar.y;
        width = radar.width;
        height = radar.height;
        visible = radar.visible;
        // The radar takes the old widget's place in the list, so the drawing order stays the same.
        int index = layout.widgets.indexOf(radar);
        layout.widgets.remove(radar);
        layout.widgets.insert(index, this);
    }

    public final void addParticle(PlaneController aircraft) {
        this.aircraft.addElement(aircraft);
    }

    public final void paint(Graphics g, int ox, int oy) {
        int radius = Math.min(width, height) / 2;
        int cx = ox + x + width / 2, cy = oy + y + height / 2;
        g.setColor(0x102018);
        g.fillArc(cx - radius, cy - radius, radius * 2, radius * 2, 0, 360);
        g.setColor(0x40a060);
        g.drawArc(cx - radius, cy - radius, radius * 2, radius * 2, 0, 360);
        // Seen from above: x to the right, z up the screen
        float toRadar = radius / sceneScale;
        // Drawn backwards so that the player's blip comes last, on top.
        for (int i = aircraft.size() - 1; i >= 0; i--) {
            PlaneController plane = (PlaneController) aircraft.elementAt(i);
            g.setColor(i == 0 ? 0xffff00 : 0xff4040);
            // Screen y grows downward, so z is subtracted. Each blip is a 3 x 3 square centred on
            // the position.
            g.fillRect(cx + (int) (plane.position.x * toRadar) - 1, cy - (int) (plane.position.z * toRadar) - 1, 3, 3);
        }
    }
}
