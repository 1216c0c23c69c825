// Stand-in for the phone's JSR-184 (M3G) API: keeps what the code hands it, answers what it asks, and draws nothing.
package javax.microedition.m3g;

public class VertexBuffer extends Object3D {
    private static final int TEXTURE_UNITS = 4;

    private VertexArray positions;
    private float positionScale = 1f;
    private final float[] positionBias = new float[3];
    private final VertexArray[] texCoords = new VertexArray[TEXTURE_UNITS];
    private final float[] texScale = new float[TEXTURE_UNITS];
    private final float[][] texBias = new float[TEXTURE_UNITS][3];
    private VertexArray normals;
    private int defaultColor = 0xFFFFFFFF;

    /**
     * This stub accepts positions that do not have three components, where M3G throws
     * IllegalArgumentException.
     */
    public void setPositions(VertexArray positions, float scale, float[] bias) {
        this.positions = positions;
        positionScale = scale;
        for (int i = 0; i < 3; i++) {
            positionBias[i] = bias == null ? 0f : bias[i];
        }
    }

    public VertexArray getPositions(float[] scaleBias) {
        if (positions != null && scaleBias != null) {
            scaleBias[0] = positionScale;
            System.arraycopy(positionBias, 0, scaleBias, 1, 3);
        }
        return positions;
    }

    public void setTexCoords(int index, VertexArray texCoords, float scale, float[] bias) {
        if (index < 0 || index >= TEXTURE_UNITS) {
            throw new IndexOutOfBoundsException();
        }
        this.texCoords[index] = texCoords;
        texScale[index] = scale;
        // A bias array shorter than three reads as zeros here, where M3G throws
        // IllegalArgumentException.
        for (int i = 0; i < 3; i++) {
            texBias[index][i] = (bias == null || i >= bias.length) ? 0f : bias[i];
        }
    }

    public void setNormals(VertexArray normals) { this.normals = normals; }
    public void setDefaultColor(int argb) { defaultColor = argb; }

    public int getVertexCount() {
        return positions != null ? positions.getVertexCount() : normals != null ? normals.getVertexCount() : 0;
    }
}
