// Stand-in for the phone's JSR-184 (M3G) API: keeps what the code hands it, answers what it asks, and draws nothing.
package javax.microedition.m3g;

public abstract class IndexBuffer extends Object3D {
    public abstract int getIndexCount();

    /** Triangles this buffer describes; used by Graphics3D's counters. */
    abstract int getTriangleCount();
}
