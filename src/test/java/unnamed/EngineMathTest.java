/*
 * Device-free checks of TextBuffer parsing and formatting and of Vector3, Quaternion and Matrix4
 * math, each compared with a hand-worked result to within EPS.
 */
package unnamed;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

/**
 * The math and text the flight rests on: level colours and name lists, turning the nose onto a
 * direction, and control surfaces hinged about their pivots.
 */
public class EngineMathTest {
    /**
     * Tolerance for float components; rotations through sin and cos are not exact.
     */
    private static final float EPS = 1e-4f;

    private static void assertVector(float x, float y, float z, Vector3 v) {
        assertEquals(x, v.x, EPS);
        assertEquals(y, v.y, EPS);
        assertEquals(z, v.z, EPS);
    }

    @Test
    public void readsColourAsTheLevelFileWritesIt() {
        TextBuffer t = TextBuffer.create();
        t.setString(" (0x87CEEB) \"-12\"");
        // Quotes and brackets are delimiters, so "(0x87CEEB)" reads as a hex value and "\"-12\""
        // as a negative number.
        t.setDelimiters(" \t\"()");
        assertEquals(0x87CEEB, t.readInt());
        assertEquals(-12, t.readInt());
    }

    @Test
    public void splitsAndTrimsAnObjectList() {
        TextBuffer t = TextBuffer.create();
        t.setString(" sky, dome2 ,\tfar ");
        t.setDelimiters(" \t");
        // split cuts at commas, and the spaces and tabs around each part are trimmed, including
        // the tab before "far".
        TextBuffer[] parts = TextUtil.split(t, ',');
        assertEquals(3, parts.length);
        assertEquals("sky", parts[0].toString());
        assertEquals("dome2", parts[1].toString());
        assertEquals("far", parts[2].toString());
    }

    @Test
    public void gateNumberAndFpsText() {
        TextBuffer name = TextBuffer.create();
        name.setString("gate_12");
        // substring(5) skips "gate_", leaving the gate number.
        assertEquals(12, name.substring(5).parseInt());
        TextBuffer fps = TextBuffer.create();
        fps.setString("FPS:");
        // 305 * 0.1f may carry float noise beyond 30.5; slice(0, 8) keeps only "FPS:30.5", so the
        // check still holds.
        fps.appendFloat(305 * 0.1f);
        assertEquals("FPS:30.5", fps.slice(0, 8));
    }

    @Test
    public void turnsTheNoseOntoADirection() {
        Quaternion q = new Quaternion();
        Matrix4 m = new Matrix4();
        Vector3 nose = new Vector3(0, 0, 1);
        Vector3 v = new Vector3();
        // Targets of different lengths, including (0, 0, -5), exactly opposite the nose.
        Vector3[] targets = { new Vector3(3, 4, 0), new Vector3(1, -2, 2), new Vector3(0, 0, -5) };
        for (int i = 0; i < targets.length; i++) {
            Quaternion.setFromTo(q, nose, targets[i]);
            m.setRotation(q);
            v.set(nose);
            m.transformVector(v);
            Vector3 d = targets[i];
            float len = d.length();
            // The rotated nose must equal the normalised target, e.g. (3, 4, 0) / 5 = (0.6, 0.8,
            // 0).
            assertVector(d.x / len, d.y / len, d.z / len, v);
        }
    }

    @Test
    public void hingeKeepsItsPivotAndTurnsRightHanded() {
        Matrix4 m = new Matrix4();
        Vector3 pivot = new Vector3(1, 2, 3);
        m.rotateAround(pivot, new Vector3(0, 1, 0), (float) Math.PI / 2);
        Vector3 p = new Vector3();
        // A point at the pivot must map onto itself.
        m.transformPointTo(pivot, p);
        assertVector(1, 2, 3, p);
        // +z about +y turns toward +x, as setRotationY does
        p.set(1, 2, 4);
        // (1, 2, 4) is one unit along +z from the pivot; a quarter turn about +y moves it one unit
        // along +x, to (2, 2, 3).
        m.transformPoint(p);
        assertVector(2, 2, 3, p);
        Matrix4 y = new Matrix4();
        y.setRotationY((float) Math.PI / 2);
        p.set(0, 0, 1);
        y.transformVector(p);
        assertVector(1, 0, 0, p);
    }
}
