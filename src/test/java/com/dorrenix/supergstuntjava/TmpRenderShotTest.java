package com.dorrenix.supergstuntjava;

import javax.microedition.lcdui.Image;
import org.junit.Test;

public class TmpRenderShotTest {
    static void shot(String name) throws Exception {
        Image img = Image.createImage(240, 320);
        Phone.scene().paint(img.getGraphics(), 0.04f);
        int[] px = new int[240 * 320];
        img.getRGB(px, 0, 240, 0, 0, 240, 320);
        java.awt.image.BufferedImage b = new java.awt.image.BufferedImage(240, 320, java.awt.image.BufferedImage.TYPE_INT_RGB);
        b.setRGB(0, 0, 240, 320, px, 0, 240);
        javax.imageio.ImageIO.write(b, "png", new java.io.File("/tmp/myshots/" + name + ".png"));
    }
    static Object pa(App app) throws Exception { java.lang.reflect.Field f = FlightScene.class.getDeclaredField("playerAircraft"); f.setAccessible(true); return f.get(app.flight); }
    @Test public void shots() throws Exception {
        App app = Phone.start(System.getProperty("eng", "engine=0"));
        Phone.stopLoop();
        app.startGame(0, 0, "x");
        Phone.frames(5, 0.04f); shot("f5");
        Phone.frames(40, 0.04f); shot("f45");
        app.flight.setCamera(1, (PlaneController) pa(app));
        Phone.frames(20, 0.04f); shot("cam1");
        app.flight.setCamera(2, (PlaneController) pa(app));
        Phone.frames(20, 0.04f); shot("cam2");
        app.flight.setCamera(3, (PlaneController) pa(app));
        Phone.frames(20, 0.04f); shot("cam3");
        app.flight.setCamera(-1, (PlaneController) pa(app));
        Phone.frames(20, 0.04f); shot("cockpit");
    }
}
