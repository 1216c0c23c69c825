/*
 * Holds the surface settings a face is drawn with; copy gives a separate Material that still
 * shares the Texture objects.
 */
package unnamed;

/**
 * Surface properties of faces, as the renderers read them.
 */
public final class Material {
    /**
     * ObjectList.get(String) finds materials by this name.
     */
    public TextBuffer name = TextBuffer.create();
    public Texture texture;
    public Texture alphaTexture;
    /** Environment (bump) map, used in lighting mode 5. */
    public Texture bump;
    /**
     * White, in the 0xRRGGBB form ModelLoader's colour() produces.
     */
    public int color = 0xFFFFFF;
    /**
     * 255 is opaque; ModelLoader derives it from transparency, so 25 gives 255 - 63 = 192.
     */
    public int alpha = 255;
    /** 0 none, above 2 lit; 5 adds the environment map. */
    public int lightingMode = 1;
    /**
     * Percent as read from the model; 0 leaves alpha at 255.
     */
    public int transparency;
    public boolean blended;
    public int blendMode;
    public boolean alphaTest;
    public int alphaReference;
    public boolean animated;
    public boolean doubleSided;
    public int emissiveColor;
    public int fadeLevel;
    public boolean flatShading;
    public boolean mirrored;
    public int renderPass;
    public boolean skipBlend;
    public boolean specular;
    public int specularLevel;
    public int textureOffsetU, textureOffsetV;
    public boolean textureOpaque;
    public boolean unlit;
    public boolean collidable;

    /** A copy sharing the textures. */
    public final Material copy() {
        Material m = new Material();
        // Appending into the new Material's own buffer keeps the two names apart; the textures
        // below are shared by reference.
        m.name.append(name);
        m.texture = texture;
        m.alphaTexture = alphaTexture;
        m.bump = bump;
        m.color = color;
        m.alpha = alpha;
        m.lightingMode = lightingMode;
        m.transparency = transparency;
        m.blended = blended;
        m.blendMode = blendMode;
        m.alphaTest = alphaTest;
        m.alphaReference = alphaReference;
        m.animated = animated;
        m.doubleSided = doubleSided;
        m.emissiveColor = emissiveColor;
        m.fadeLevel = fadeLevel;
        m.flatShading = flatShading;
        m.mirrored = mirrored;
        m.renderPass = renderPass;
        m.skipBlend = skipBlend;
        m.specular = specular;
        m.specularLevel = specularLevel;
        m.textureOffsetU = textureOffsetU;
        m.textureOffsetV = textureOffsetV;
        m.textureOpaque = textureOpaque;
        m.unlit = unlit;
        m.collidable = collidable;
        return m;
    }
}
