// Stand-in for the phone's JSR-184 (M3G) API: keeps what the code hands it, answers what it asks, and draws nothing.
package javax.microedition.m3g;

public class Material extends Object3D {
    public static final int AMBIENT = 1024;
    public static final int DIFFUSE = 2048;
    public static final int EMISSIVE = 4096;
    public static final int SPECULAR = 8192;

    private int ambient = 0x00333333;
    private int diffuse = 0xFFCCCCCC;
    private int emissive;
    private int specular;
    private boolean vertexColorTracking;

    public void setColor(int target, int argb) {
        if (target == 0 || (target & ~(AMBIENT | DIFFUSE | EMISSIVE | SPECULAR)) != 0) {
            throw new IllegalArgumentException();
        }
        if ((target & AMBIENT) != 0) {
            ambient = argb;
        }
        if ((target & DIFFUSE) != 0) {
            diffuse = argb;
        }
        if ((target & EMISSIVE) != 0) {
            emissive = argb;
        }
        if ((target & SPECULAR) != 0) {
            specular = argb;
        }
    }

    public void setVertexColorTrackingEnable(boolean enable) { vertexColorTracking = enable; }
}
