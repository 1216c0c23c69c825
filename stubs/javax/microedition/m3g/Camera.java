// Stand-in for the phone's JSR-184 (M3G) API: keeps what the code hands it, answers what it asks, and draws nothing.
package javax.microedition.m3g;

public class Camera extends Node {
    private float fovy;
    private float aspectRatio;
    private float near;
    private float far;

    /**
     * No range checks, unlike M3G.
     */
    public void setPerspective(float fovy, float aspectRatio, float near, float far) {
        this.fovy = fovy;
        this.aspectRatio = aspectRatio;
        this.near = near;
        this.far = far;
    }
}
