// Stand-in for the phone's JSR-184 (M3G) API: keeps what the code hands it, answers what it asks, and draws nothing.
package javax.microedition.m3g;

public class Transform {
    private final float[] m = new float[16];

    public Transform() { setIdentity(); }

    public void setIdentity() {
        for (int i = 0; i < 16; i++) {
            m[i] = (i % 5 == 0) ? 1f : 0f;
        }
    }

    public void set(float[] matrix) {
        check(matrix);
        System.arraycopy(matrix, 0, m, 0, 16);
    }

    public void get(float[] matrix) {
        check(matrix);
        System.arraycopy(m, 0, matrix, 0, 16);
    }

    private static void check(float[] matrix) {
        if (matrix.length < 16) {
            throw new IllegalArgumentException();
        }
    }
}
