package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Image;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dorrenix.supergstuntjava.Phone;

/**
 * Renders small scenes with the software engine (the camera at the origin looking along +z) and
 * reads the frame's pixels.
 */
public class SoftwareRenderTest {
    /**
     * Background colour of every view; a pixel that no face covers must read as this.
     */
    private static final int SKY = 0x203040;

    @BeforeClass
    public static void device() {
        Phone.device();
    }

    private static RenderTarget view() {
        // at() assumes this 64-pixel row width, so the two must change together.
        RenderTarget view = new RenderTarget("view", 0, 0, 64, 48);
        view.backgroundColor = SKY;
        view.put("light", new Light(new Vector3(0, -1, 0), 0xFFFFFF, 0xFFFFFF));
        return view;
    }

    /** A coloured (or textured) square of the given size, at z, facing the camera. */
    private static BillboardMesh square(RenderTarget view, float size, float z, int color, Texture texture) {
        BillboardMesh square = new BillboardMesh(size, 1, 1, 1, texture, null, false);
        square.getRootFace().material.color = color;
        square.initialize();
        square.transform.setTranslation(0, 0, z);
        view.put("square", square);
        return square;
    }

    private static int[] paint(RenderTarget view) {
        view.setRenderer(0);
        view.paint(Image.createImage(64, 48).getGraphics(), 0);
        return view.renderer.getOutput().pixels;
    }

    private static int at(int[] pixels, int x, int y) {
        // Masks off alpha so the expected values compare as plain RGB.
        return pixels[y * 64 + x] & 0xFFFFFF;
    }

    @Test
    public void drawsTexturedFaceAndGroundCrossingTheNearPlane() {
        RenderTarget view = view();
        Texture green = new Texture(4, 4, false);
        for (int i = 0; i < 16; i++) green.getFrame().pixels[i] = 0xFF00FF00;
        square(view, 2, 10, 0, green);
        // A floor 1 below the eye from z = -5 to 15: only its part beyond the near plane shows
        BillboardMesh ground = square(view, 20, 5, 0x806040, null);
        ground.transform.setRotationX((float) Math.PI / 2);
        ground.transform.setTranslation(0, -1, 5);

        int[] pixels = paint(view);

        assertEquals(SKY, at(pixels, 0, 0));
        assertEquals(SKY, at(pixels, 63, 20));
        assertEquals(0x00FF00, at(pixels, 32, 24));
        // The bottom row, corner included, must fall on the floor.
        assertEquals(0x806040, at(pixels, 32, 47));
        assertEquals(0x806040, at(pixels, 0, 47));
    }

    @Test
    public void keepsNearFacesInFrontAndBlendsTransparentOnesOverOpaqueOnes() {
        RenderTarget view = view();
        // Added nearest first, so list order alone would draw them the wrong way round
        square(view, 0.4f, 5, 0xFFFF00, null);
        BillboardMesh glass = square(view, 2, 10, 0xFF0000, null);
        glass.getRootFace().material.transparency = 128;
        square(view, 8, 20, 0x0000FF, null);

        int[] pixels = paint(view);

        // The small yellow square must hide the glass at the centre.
        assertEquals(0xFFFF00, at(pixels, 32, 24));
        // Past the yellow square, half-transparent red over blue should give red near 0x7F and
        // blue near 0x80, each within 7.
        int c = at(pixels, 35, 24);
        assertTrue(Integer.toHexString(c), Math.abs((c >> 16) - 127) < 8 && Math.abs((c & 0xFF) - 128) < 8);
        // Above the glass, the blue square shows without blending.
        assertEquals(0x0000FF, at(pixels, 32, 15));
        assertEquals(SKY, at(pixels, 0, 0));
    }
}
