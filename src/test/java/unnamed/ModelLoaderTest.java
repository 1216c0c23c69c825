package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import org.junit.BeforeClass;
import org.junit.Test;

import com.dorrenix.supergstuntjava.Phone;

public class ModelLoaderTest {
    /**
     * Loaded once for the whole class, since every test reads the same level.
     */
    private static SceneGroup level;

    @BeforeClass
    public static void loadLevel() {
        Phone.device();
        level = new ModelLoader().load("/scenes/Island/", "Island.3DS", 500f, new ImageLoader(), "basis", null);
    }

    @Test
    public void islandLoadsFittedWithEngineAxes() {
        Face basis = level.getObject("basis");
        assertNotNull(level.getObject("horizon"));
        assertNotNull(level.getMaterial("gate"));
        assertNotNull(basis.material.texture);
        assertEquals("ground", basis.material.name.toString());
        // fitted to 500: the basis spans 1000 and lies flat at height 0 (3DS z up)
        assertEquals(1000f, basis.restAxis.x, 0.01f);
        assertEquals(1000f, basis.restAxis.z, 0.01f);
        assertEquals(0f, basis.restAxis.y, 0.01f);
        // a triangle normal points to the back side: down for the ground seen from above
        FaceIndices triangle = (FaceIndices) basis.faces.get(0);
        // -65536 is -1 in 16.16 fixed point, within 2.
        assertEquals(-65536, triangle.normalY, 2);
        for (int i = 1; i <= 6; i++) {
            assertNotNull("gate_" + i, level.getObject("gate_" + i));
        }
        // 3DS (300, 0, 30) becomes (300, 30, 0)
        Vector3 gate = level.getObject("gate_1").restPosition;
        assertEquals(300f, gate.x, 0.01f);
        assertEquals(30f, gate.y, 0.01f);
        assertEquals(0f, gate.z, 0.01f);
        assertEquals(8f, level.getObject("gate_1").restAxis.y, 0.01f);

        // the game names common models without the leading '/'; the gate is fitted to half size 6
        SceneGroup gateModel = new ModelLoader().load("scenes/common/", "gate.3DS", 6f, new ImageLoader());
        assertEquals(12f, gateModel.getObject("gate").restAxis.x, 0.01f);
    }

    @Test
    public void disposingACopyLeavesTheSourcesLayers() {
        SceneGroup gate = new BillboardMesh(1, 1, 1, 1, null, null, false);
        ObjectList layer = new ObjectList(1, "layer");
        // The layer holds a copy of the mesh's face; disposing a copy of the mesh must leave it
        // there for tick and setEnabled.
        layer.add(((Face) gate.objects.get(0)).copy());
        gate.layers = new ObjectList[] {layer};
        gate.layerCount = 1;
        gate.copy().dispose();
        gate.tick();
        gate.setEnabled(true);
        assertEquals(1, gate.layers[0].size);
    }

    @Test(expected = RuntimeException.class)
    public void missingModelThrows() {
        // A missing file throws rather than returning null.
        new ModelLoader().load("/scenes/", "Nowhere.3DS", 1f, new ImageLoader());
    }

    @Test
    public void collisionWorldFindsTowerTopAndWall() {
        // Faces named in the last argument are left out of the collision world.
        CollisionWorld world = new CollisionWorld(level, false, 40, 1, 40, null, "basis cloud horizon sky");
        Face tower = level.getObject("tower");
        Vector3 a = new Vector3(), b = new Vector3();

        // down onto the tower's top (y 150), as a landing test does with side 1
        Vector3 from = new Vector3(164f, 151f, 95f);
        Vector3 to = new Vector3(164f, 149f, 95f);
        // Side 0 does not hit the downward ray onto the top; side 1 does.
        assertNull(world.raycast(from, to, a, b, 0, 2));
        assertSame(tower, world.raycast(from, to, a, b, 1, 2));
        // world.contact is one object that each hit overwrites, so c holds the wall hit below.
        Contact c = world.contact;
        assertEquals(150f, c.point.y, 0.01f);
        assertEquals(1f, c.normal.y, 1e-4f);
        assertEquals(1f, c.localDirection.y, 1e-3f);
        // upward from below the top it is the same face, the normal now facing down
        assertSame(tower, world.raycast(to, from, a, b, 1, 2));
        assertEquals(-1f, world.contact.normal.y, 1e-4f);

        // sideways into the wall at x 149: the normal faces the plane
        from.set(147f, 50f, 95f);
        to.set(151f, 50f, 95f);
        assertSame(tower, world.raycast(from, to, a, b, 0, 2));
        assertEquals(149f, c.point.x, 0.01f);
        assertEquals(-1f, c.normal.x, 1e-4f);
        assertEquals(-1f, c.localDirection.x, 1e-3f);
        assertTrue(Math.abs(c.localDirection.y) < 1f);

        // the excluded ground is not hit, and short of the wall nothing is
        from.set(0f, 1f, 0f);
        to.set(0f, -1f, 0f);
        // The ground is excluded, so a ray through height 0 finds nothing.
        assertNull(world.raycast(from, to, a, b, 1, 2));
        from.set(140f, 50f, 95f);
        to.set(148f, 50f, 95f);
        // The ray stops at x 148, before the wall at 149.
        assertNull(world.raycast(from, to, a, b, 0, 2));
        world.release();
    }
}
