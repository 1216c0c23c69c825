/*
 * Builds a RenderTarget by hand on the bare headless device, without the App: one light and two
 * billboards that share one texture, at z 50 and z -50. It paints the target into a 240x320 image
 * through renderer 2 (OpenGL ES via GlUtil.gl) or renderer 1 (M3G). The tests then read the
 * GL10Impl and Graphics3D counters and the texture state to see what was drawn and uploaded.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import javax.microedition.khronos.opengles.GL10;
import javax.microedition.khronos.opengles.GL10Impl;
import javax.microedition.lcdui.Image;
import javax.microedition.m3g.Graphics3D;

import org.junit.Before;
import org.junit.Test;

import com.dorrenix.minifc.miniawt.Application;
import com.dorrenix.minifc.miniawt.Desktop;
import com.dorrenix.supergstuntjava.Phone;

public class GlRenderTest {
    /**
     * Rebuilt for each test by setUp.
     */
    private RenderTarget target;
    private Texture texture;
    /**
     * The root face of the billboard ahead; the tests change its material and read its M3G
     * vertices.
     */
    private Face front;

    /** A lit view with a textured billboard 50 ahead of the camera and one behind it. */
    @Before
    public void setUp() {
        Phone.device();
        // Each test gets a new Desktop in Application.desktop.
        Application.desktop = new Desktop();
        target = new RenderTarget("mainScene", 0, 0, 240, 320);
        target.put("light", new Light(new Vector3(0.3f, -1, -0.2f), 0xFFFFFF, 0xFFFFFF));
        texture = new Texture(16, 16, true);
        front = billboard(50);
        billboard(-50);
    }

    private Face billboard(float z) {
        BillboardMesh mesh = new BillboardMesh(10, 1, 1, 1, texture, null, false);
        mesh.initialize();
        mesh.transform.setTranslation(0, 0, z);
        target.put("billboard", mesh);
        return mesh.getRootFace();
    }

    private void paint(int frames) {
        Image screen = Image.createImage(240, 320);
        for (int i = 0; i < frames; i++) {
            // A new Graphics from the same image for each frame, each frame 0.04 s long.
            target.paint(screen.getGraphics(), 0.04f);
        }
    }

    @Test
    public void openGlDrawsTheVisibleFaceAndUploadsItsTextureOnce() {
        target.setRenderer(2);
        GL10Impl gl = (GL10Impl) GlUtil.gl;
        GL10Impl.resetCounters();
        paint(1);
        // Only the billboard ahead is drawn, both of its triangles
        assertEquals(1, GL10Impl.drawCalls);
        assertEquals(2, GL10Impl.trianglesDrawn);
        int id = texture.getFrame().textureId;
        // The first paint uploaded the texture and gave it a nonzero id.
        assertTrue(id != 0);
        assertArrayEquals(new int[] {16, 16, GL10.GL_RGBA}, gl.getTextureInfo(id));
        assertEquals(id, gl.getBoundTexture());

        // Two more frames add one draw call each, and the id stays the same, so the texture is not
        // uploaded again.
        paint(2);
        assertEquals(3, GL10Impl.drawCalls);
        assertEquals(id, texture.getFrame().textureId);

        // Releasing the texture deletes the upload, so the next frame uploads it anew
        GlUtil.releaseTexture(texture);
        assertEquals(null, gl.getTextureInfo(id));

        // With the scene's lights off, a lit material is drawn unlit
        target.lightingEnabled = false;
        // Even with the face's lightingMode set to 3, GL lighting stays disabled.
        front.material.lightingMode = 3;
        paint(1);
        assertFalse(gl.glIsEnabled(GL10.GL_LIGHTING));
    }

    @Test
    public void m3gRendersTheVisibleFaceThroughRenderScene() {
        target.setRenderer(1);
        Graphics3D.resetCounters();
        paint(2);
        // Two frames with one call each, and two triangles per frame: 4 in all.
        assertEquals(2, Graphics3D.renderCalls);
        assertEquals(4, Graphics3D.trianglesRendered);
        assertEquals(1, target.renderer.groupCount);
        assertEquals(2, target.renderer.faceCount);
        // The front face got M3G vertices and the texture an M3G texture when they were drawn.
        assertNotNull(front.m3gVertices);
        assertNotNull(texture.getFrame().texture);
        // The target is released after each frame
        assertEquals(null, Graphics3D.getInstance().getTarget());
    }
}
