// Stand-in for the phone's JSR-184 (M3G) API: keeps what the code hands it, answers what it asks, and draws nothing.
package javax.microedition.m3g;

public class Background extends Object3D {
    private int color;
    private boolean depthClear = true;
    private boolean colorClear = true;

    public void setColor(int argb) { color = argb; }
    public int getColor() { return color; }
    public void setDepthClearEnable(boolean enable) { depthClear = enable; }
    public void setColorClearEnable(boolean enable) { colorClear = enable; }
}
