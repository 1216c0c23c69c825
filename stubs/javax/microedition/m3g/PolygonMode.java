// Stand-in for the phone's JSR-184 (M3G) API: keeps what the code hands it, answers what it asks, and draws nothing.
package javax.microedition.m3g;

public class PolygonMode extends Object3D {
    public static final int CULL_BACK = 160;
    public static final int CULL_NONE = 162;
    public static final int SHADE_FLAT = 164;
    public static final int SHADE_SMOOTH = 165;

    private int culling = CULL_BACK;
    private int shading = SHADE_SMOOTH;
    private boolean twoSidedLighting;

    /**
     * Accepts any mode, unlike M3G.
     */
    public void setCulling(int mode) { culling = mode; }
    public void setShading(int mode) { shading = mode; }
    public void setTwoSidedLightingEnable(boolean enable) { twoSidedLighting = enable; }
}
