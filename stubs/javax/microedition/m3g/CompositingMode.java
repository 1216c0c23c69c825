// Stand-in for the phone's JSR-184 (M3G) API: keeps what the code hands it, answers what it asks, and draws nothing.
package javax.microedition.m3g;

public class CompositingMode extends Object3D {
    public static final int ALPHA = 64;
    public static final int REPLACE = 68;

    private boolean depthTest = true;
    private boolean depthWrite = true;
    private int blending = REPLACE;
    private float alphaThreshold;

    public void setDepthTestEnable(boolean enable) { depthTest = enable; }
    public void setDepthWriteEnable(boolean enable) { depthWrite = enable; }
    /**
     * Accepts any mode; M3G rejects unknown ones.
     */
    public void setBlending(int mode) { blending = mode; }

    public void setAlphaThreshold(float threshold) {
        if (threshold < 0f || threshold > 1f) {
            throw new IllegalArgumentException();
        }
        alphaThreshold = threshold;
    }
}
