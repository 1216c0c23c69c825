// Stand-in for the phone's JSR-184 (M3G) API: keeps what the code hands it, answers what it asks, and draws nothing.
package javax.microedition.m3g;

public class Appearance extends Object3D {
    private CompositingMode compositingMode;
    private Material material;
    private PolygonMode polygonMode;
    /**
     * Allows four texture units on every device; real M3G sizes this by the implementation's
     * supported unit count.
     */
    private final Texture2D[] textures = new Texture2D[4];

    public void setCompositingMode(CompositingMode compositingMode) { this.compositingMode = compositingMode; }
    public CompositingMode getCompositingMode() { return compositingMode; }
    public void setMaterial(Material material) { this.material = material; }
    public Material getMaterial() { return material; }
    public void setPolygonMode(PolygonMode polygonMode) { this.polygonMode = polygonMode; }
    public PolygonMode getPolygonMode() { return polygonMode; }

    public void setTexture(int index, Texture2D texture) {
        if (index < 0 || index >= textures.length) {
            throw new IndexOutOfBoundsException();
        }
        textures[index] = texture;
    }

    public Texture2D getTexture(int index) {
        if (index < 0 || index >= textures.length) {
            throw new IndexOutOfBoundsException();
        }
        return textures[index];
    }
}
