// Stand-in for the phone's JSR-184 (M3G) API: keeps what the code hands it, answers what it asks, and draws nothing.
package javax.microedition.m3g;

public class TriangleStripArray extends IndexBuffer {
    private final int[] indices;
    private final int firstIndex;
    private final int[] stripLengths;
    private final int indexCount;

    /**
     * Index values are not range-checked here; real M3G rejects any below 0 or above 65535.
     */
    public TriangleStripArray(int[] indices, int[] stripLengths) {
        if (indices == null) {
            throw new NullPointerException();
        }
        this.indexCount = sum(stripLengths);
        if (indices.length < indexCount) {
            throw new IllegalArgumentException();
        }
        this.indices = new int[indexCount];
        System.arraycopy(indices, 0, this.indices, 0, indexCount);
        this.firstIndex = 0;
        this.stripLengths = (int[]) stripLengths.clone();
    }

    public TriangleStripArray(int firstIndex, int[] stripLengths) {
        this.indexCount = sum(stripLengths);
        if (firstIndex < 0 || firstIndex + indexCount > 65536) {
            throw new IllegalArgumentException();
        }
        this.indices = null;
        this.firstIndex = firstIndex;
        this.stripLengths = (int[]) stripLengths.clone();
    }

    private static int sum(int[] stripLengths) {
        if (stripLengths == null) {
            throw new NullPointerException();
        }
        if (stripLengths.length == 0) {
            throw new IllegalArgumentException();
        }
        int total = 0;
        for (int i = 0; i < stripLengths.length; i++) {
            if (stripLengths[i] < 3) {
                throw new IllegalArgumentException();
            }
            total += stripLengths[i];
        }
        return total;
    }

    public int getIndexCount() { return indexCount; }

    int getTriangleCount() {
        int triangles = 0;
        for (int i = 0; i < stripLengths.length; i++) {
            triangles += stripLengths[i] - 2;
        }
        return triangles;
    }
}
