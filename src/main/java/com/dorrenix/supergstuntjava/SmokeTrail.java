package com.dorrenix.supergstuntjava;

import javax.microedition.lcdui.Graphics;

import unnamed.GuiLayout;
import unnamed.GuiWidget;

/**
 * The console's radar: takes the place of the layout's radar widget and shows a blip for each
 * aircraft, the field's radius filling the widget.
 */
public final class SmokeTrail extends GuiWidget {
    public SmokeTrail(GuiLayout layout, GuiWidget radar, float sceneScale) { }
    public final void addParticle(PlaneController aircraft) { }
    public final void paint(Graphics g, int ox, int oy) { }
}
