package unnamed;

/**
 * Lighting tables of 64 x 64 entries indexed by a normal's x and y: diffuse and specular colour.
 */
public final class ColorBuffer {
    /**
     * 64 x 64 = 4096 entries each.
     */
    public int[] diffuse = new int[4096];
    public int[] specular = new int[4096];
}
