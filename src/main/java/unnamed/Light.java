package unnamed;

/**
 * A directional light: direction is where the light travels (unit), position the direction toward
 * the light.
 */
public final class Light {
    public Vector3 direction = new Vector3();
    public Vector3 position = new Vector3();
    public int diffuseColor;
    public int specularColor;
    public int specularLevel;
    public int shininess;
    public Light(Vector3 direction, int diffuseColor, int specularColor) {
        this.direction.set(direction);
        // Stored as a unit vector, so the caller's length does not matter.
        this.direction.normalize();
        // Points back toward the light, the opposite of direction.
        position.setScaled(this.direction, -1);
        this.diffuseColor = diffuseColor;
        this.specularColor = specularColor;
    }
}
