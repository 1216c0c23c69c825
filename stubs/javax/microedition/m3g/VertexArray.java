// Stand-in for the phone's JSR-184 (M3G) API: keeps what the code hands it, answers what it asks, and draws nothing.
package javax.microedition.m3g;

public class VertexArray extends Object3D {
    private final int numVertices;
    private final int numComponents;
    private final int componentSize;
    private final byte[] bytes;
    private final short[] shorts;

    public VertexArray(int numVertices, int numComponents, int componentSize) {
        if (numVertices < 1 || numVertices > 65535 || numComponents < 2 || numComponents > 4
                || componentSize < 1 || componentSize > 2) {
            throw new IllegalArgumentException();
        }
        this.numVertices = numVertices;
        this.numComponents = numComponents;
        this.componentSize = componentSize;
        bytes = componentSize == 1 ? new byte[numVertices * numComponents] : null;
        shorts = componentSize == 2 ? new short[numVertices * numComponents] : null;
    }

    public int getVertexCount() { return numVertices; }

    public void set(int firstVertex, int numVertices, byte[] values) {
        if (componentSize != 1) {
            throw new IllegalStateException();
        }
        copy(firstVertex, numVertices, values, values == null ? 0 : values.length, bytes);
    }

    public void set(int firstVertex, int numVertices, short[] values) {
        if (componentSize != 2) {
            throw new IllegalStateException();
        }
        copy(firstVertex, numVertices, values, values == null ? 0 : values.length, shorts);
    }

    private void copy(int first, int count, Object src, int srcLength, Object dst) {
        if (src == null) {
            throw new NullPointerException();
        }
        // A firstVertex below zero, or a range running past the vertex count, throws
        // IllegalArgumentException in this stub, where M3G throws IndexOutOfBoundsException.
        if (count < 0 || first < 0 || first + count > this.numVertices || srcLength < count * numComponents) {
            throw new IllegalArgumentException();
        }
        System.arraycopy(src, 0, dst, first * numComponents, count * numComponents);
    }
}
