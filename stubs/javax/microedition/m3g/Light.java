// Stand-in for the phone's JSR-184 (M3G) API: keeps what the code hands it, answers what it asks, and draws nothing.
package javax.microedition.m3g;

public class Light extends Node {
    public static final int AMBIENT = 128;
    public static final int DIRECTIONAL = 129;

    private int mode = DIRECTIONAL;
    private int color = 0x00FFFFFF;
    private float intensity = 1f;

    /**
     * Accepts any mode, unlike M3G.
     */
    public void setMode(int mode) { this.mode = mode; }
    public void setColor(int rgb) { color = rgb; }
    public void setIntensity(float intensity) { this.intensity = intensity; }
}
