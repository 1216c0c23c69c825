/*
 * Groups faces with their materials, an optional stack of alternative face lists in layers, and a
 * local transform that the renderer turns into pivot and worldTransform each frame. Most methods
 * walk objects and then the layers, passing one call to each face (enable, transform, tick,
 * level). Others change every material (fade, alpha, lightingMode) or every face (pickable,
 * condition). copy makes a separate clone. dispose nulls the lists, and of these methods only tick
 * and dispose check for that afterwards.
 */
package unnamed;

public class SceneGroup extends SceneNode {
    /**
     * Faces by name, as getObject looks them up; each face's group points back here.
     */
    public ObjectList objects = new ObjectList(8, "Group3D.objects");
    /**
     * Materials by name; faces refer to them through face.material.
     */
    public ObjectList materials = new ObjectList(8, "Group3D.materials");
    /**
     * Local transform, which renderScene copies into pivot before multiplying by the view matrix.
     */
    public Matrix4 transform = new Matrix4();
    /**
     * A nonzero value makes the renderer pass the group to applyTransformMode.
     */
    public int state = 0;
    /**
     * Culling mode: 1 tests the group origin against scale, and 2 tests each face's bounding
     * radius.
     */
    public int mode = 1;
    /**
     * Set by fitToSize to the target half-size and used as the group's culling radius.
     */
    public float scale;
    /**
     * Extent after fitToSize, scaled by the same factor as the vertices.
     */
    private Vector3 bounds = new Vector3();
    /**
     * Alternative face lists chosen by distance; layerCount bounds several of the walks, and the
     * renderer clamps its index to it.
     */
    public ObjectList[] layers;
    public int layerCount;
    /**
     * Distance per layer step in view-space z.
     */
    public float depth;
    /**
     * A value above 0 replaces the camera's near plane; -1 keeps it.
     */
    public float priority = -1f;
    /**
     * A value above 0 replaces the camera's far plane; -1 keeps it.
     */
    public float cullDistance = -1f;
    public Controller controller;
    /**
     * Both are written by the renderer each frame; copy carries neither of them nor the controller
     * over.
     */
    public Matrix4 pivot = new Matrix4();
    public Matrix4 worldTransform = new Matrix4();

    public SceneGroup() {
        kind = 2;
    }

    /**
     * Faces, layer faces and materials are deep-copied, so disposing the copy leaves the source
     * whole.
     */
    public final SceneGroup copy() {
        SceneGroup node = new SceneGroup();
        node.position.set(this.position);
        node.state = this.state;
        node.mode = this.mode;
        node.scale = this.scale;
        node.priority = this.priority;
        node.cullDistance = this.cullDistance;
        node.bounds.set(this.bounds);
        node.transform.set(this.transform);
        node.tag = this.tag;
        node.kind = this.kind;
        node.flags = this.flags;

        ObjectList selfObjects = this.objects;
        ObjectList copiedObjects = node.objects;
        int count = selfObjects.size;
        for (int i = 0; i < count; i++) {
            Face element = (Face) selfObjects.get(i);
            // Each face copy is re-parented so that the clone's faces follow the clone's
            // transforms.
            Face face = element.copy();
            copiedObjects.add(face);
            face.group = node;
        }

        ObjectList selfMaterials = this.materials;
        ObjectList copiedMaterials = node.materials;
        int materialCount = selfMaterials.size;
        for (int i = 0; i < materialCount; i++) {
            Material material = (Material) selfMaterials.get(i);
            copiedMaterials.add(material.copy());
        }

        // Faces are pointed at the copied material at the same index, which holds because
        // materials were copied in order: a face using source material 2 gets copy 2. A material
        // outside the list stays shared.
        if (materialCount > 0) {
            int objectCount = copiedObjects.size;
            ObjectList objectList = copiedObjects;
            ObjectList materialList = copiedMaterials;
            for (int i = 0; i < objectCount; i++) {
                int index;
                Face face = (Face) objectList.get(i);
                if (face.material != null && (index = selfMaterials.indexOf(face.material)) != -1) {
                    Material replacement = (Material) materialList.get(index);
                    ((Face) objectList.get(i)).material = replacement;
                }
            }
        }

        node.layerCount = this.layerCount;
        node.depth = this.depth;
        // Layer lists get new face copies tied to the clone.
        if (this.layers != null) {
            node.layers = new ObjectList[this.layers.length];
            for (int i = 0; i < this.layers.length; i++) {
                node.layers[i] = new ObjectList(this.layers[i].size, "Group3D.layers");
                for (int j = 0; j < this.layers[i].size; j++) {
                    Face face = ((Face) this.layers[i].get(j)).copy();
                    face.group = node;
                    node.layers[i].add(face);
                }
            }
        }
        return node;
    }

    /**
     * Grows min and max over the faces that pass both name filters; the first passing face sets
     * them, and with none they are left as passed in. The filters are substring tests, so a face
     * named "ad" passes an include list "head,body".
     */
    public final void computeBounds(Vector3 min, Vector3 max, String includeNames, String excludeNames) {
        Vector3 objMin = new Vector3();
        Vector3 objMax = new Vector3();
        boolean first = true;
        int count = objects.size;
        for (int i = 0; i < count; i++) {
            Face face = (Face) objects.get(i);
            if (includeNames != null && includeNames.indexOf(face.name.toString()) == -1) continue;
            if (excludeNames != null && excludeNames.indexOf(face.name.toString()) != -1) continue;
            if (first) {
                first = false;
                face.getBounds(min, max);
            } else {
                face.getBounds(objMin, objMax);
                if (objMax.x > max.x) max.x = objMax.x;
                if (objMax.y > max.y) max.y = objMax.y;
                if (objMax.z > max.z) max.z = objMax.z;
                if (objMin.x < min.x) min.x = objMin.x;
                if (objMin.y < min.y) min.y = objMin.y;
                if (objMin.z < min.z) min.z = objMin.z;
            }
        }
    }

    /**
     * Renames the face, appends it and makes this group its owner.
     */
    public final void addObject(String name, Face face) {
        face.name.setString(name);
        objects.add(face);
        face.group = this;
    }

    /**
     * A name with no face does nothing; a removed face loses its group.
     */
    public final void removeObject(String name) {
        Face face = getObject(name);
        if (face != null) {
            objects.remove(face);
            face.group = null;
        }
    }

    public final Face getObject(String name) {
        return (Face) objects.get(name);
    }

    public final void addMaterial(String name, Material material) {
        material.name.setString(name);
        materials.add(material);
    }

    public final Material getMaterial(String name) {
        return (Material) materials.get(name);
    }

    public final void enable() {
        setEnabled(true);
    }

    /**
     * Applies to every face in objects and in the first layerCount layer lists, walking each list
     * from the end.
     */
    public final void setEnabled(boolean enabled) {
        ObjectList list = objects;
        int i = list.size - 1;
        while (i >= 0) {
            Face face = (Face) list.get(i);
            face.setEnabled(enabled);
            i--;
        }
        if (layers != null) {
            int count = layerCount;
            for (i = 0; i < count; i++) {
                list = layers[i];
                int j = list.size - 1;
                while (j >= 0) {
                    Face face = (Face) list.get(j);
                    face.setEnabled(enabled);
                    j--;
                }
            }
        }
    }

    /**
     * Recentres every face in objects on the midpoint of the bounds and scales it in place, so the
     * largest half-extent equals targetSize. The bounds come only from faces passing the filters,
     * but all faces in objects are moved, while layers are untouched.
     */
    public final void fitToSize(float targetSize, String includeNames, String excludeNames) {
        scale = targetSize;
        if (objects.size == 0) return;
        Vector3 min = new Vector3();
        Vector3 max = new Vector3();
        computeBounds(min, max, includeNames, excludeNames);
        bounds.setFromTo(max, min);
        // This local scale shadows the field, and this.scale below is targetSize; a largest extent
        // of 4 with targetSize 1 gives a factor of 1 / 2 = 0.5.
        float scale = (bounds.x > bounds.y) ? bounds.x : bounds.y;
        float largest = (bounds.z > scale) ? bounds.z : scale;
        float factor = this.scale / ((float)largest * 0.5f);
        bounds.scale(factor);
        Vector3 center = new Vector3();
        center.setSum(max, min);
        center.scale(0.5f);
        // vertex positions are stored as 16.16 fixed point
        int cx = (int)(65536.0f * center.x + 0.5f);
        int cy = (int)(65536.0f * center.y + 0.5f);
        int cz = (int)(65536.0f * center.z + 0.5f);
        ObjectList list = objects;
        int count = list.size;
        for (int i = 0; i < count; i++) {
            Face face = (Face) list.get(i);
            VertexData vertices = face.vertexData;
            int vertexCount = vertices.length / 3;
            int[] positions = vertices.data;
            int offset = vertices.offset;
            for (int v = 0; v < vertexCount; v++) {
                // Each component is shifted by the rounded centre and multiplied, staying in
                // 16.16: with factor 0.5, x 3.0 (196608) and centre 1.0 give 65536.
                int scaledX = (int)((positions[offset] - cx) * factor);
                int scaledY = (int)((positions[offset + 1] - cy) * factor);
                int scaledZ = (int)((positions[offset + 2] - cz) * factor);
                positions[offset] = scaledX;
                positions[offset + 1] = scaledY;
                positions[offset + 2] = scaledZ;
                offset += 3;
            }
        }
    }

    /**
     * Passes the matrix, with true, to each face in objects and in the first layerCount layers.
     */
    public final void applyTransform(Matrix4 matrix) {
        ObjectList list = objects;
        int count = list.size;
        for (int i = 0; i < count; i++) {
            Face face = (Face) ((ObjectList)list).get(i);
            face.applyTransform(matrix, true);
        }
        if (layers == null) return;
        int layerTotal = layerCount;
        for (int i = 0; i < layerTotal; i++) {
            list = layers[i];
            int next = list.size - 1;
            while (next >= 0) {
                Face face = (Face) ((ObjectList)list).get(next);
                face.applyTransform(matrix, true);
                next--;
            }
        }
    }

    /**
     * Only fadable textures whose faded flag differs from forceFade take the fade, and the flag is
     * then set. Repeating a call with the same flag therefore changes nothing; renderScene flips
     * the flag when it fades.
     */
    public final void applyFade(float fadeValue, boolean forceFade) {
        ObjectList list = materials;
        int count = list.size;
        for (int i = 0; i < count; i++) {
            Material material = (Material) ((ObjectList)list).get(i);
            Texture diffuse = material.texture;
            if (diffuse != null && diffuse.fadable && diffuse.faded != forceFade) {
                diffuse.setFade(fadeValue);
                diffuse.faded = forceFade;
            }
            Texture overlay = material.alphaTexture;
            if (overlay != null && overlay.fadable && overlay.faded != forceFade) {
                overlay.setFade(fadeValue);
                overlay.faded = forceFade;
            }
        }
    }

    /**
     * Resets every material's alpha to fully opaque 255.
     */
    public final void resetAlpha(int unused) {
        ObjectList materials = this.materials;
        int index = 0;
        while (index < materials.size) {
            Material material = (Material) materials.get(index);
            material.alpha = 255;
            index++;
        }
    }

    /**
     * Writes the value into every material's lightingMode, which the renderer reads: above 2
     * lights the face, and 5 adds emissive colour and the bump texture.
     */
    public final void setGroupId(int groupId) {
        ObjectList materials = this.materials;
        int index = 0;
        while (index < materials.size) {
            Material material = (Material) materials.get(index);
            material.lightingMode = groupId;
            index++;
        }
    }

    public final void setPickable(boolean pickable) {
        ObjectList objects = this.objects;
        int index = 0;
        while (index < objects.size) {
            Face face = (Face) objects.get(index);
            face.pickable = pickable;
            index++;
        }
    }

    /**
     * Only faces in objects are changed, not layer faces.
     */
    public final void setEffect(SubdivisionState state) {
        ObjectList objects = this.objects;
        int index = 0;
        while (index < objects.size) {
            Face face = (Face) objects.get(index);
            face.condition = state;
            index++;
        }
    }

    /**
     * After super.dispose, disposes the faces of objects and layers, unhooks the textures and
     * disposes the names of materials, disposes the controller, and nulls the lists and
     * transforms.
     */
    public final void dispose() {
        super.dispose();

        int i;
        int count;
        if (objects != null) {
            count = objects.size;
            for (i = 0; i < count; i++) {
                Face face = (Face)objects.get(i);
                face.dispose();
            }
            objects.clear();
            objects = null;
        }
        if (materials != null) {
            count = materials.size;
            for (i = 0; i < count; i++) {
                Material material = (Material)materials.get(i);
                if (material.texture != null) {
                    material.texture = null;
                }
                if (material.alphaTexture != null) {
                    material.alphaTexture = null;
                }
                if (material.bump != null) {
                    material.bump = null;
                }
                if (material.name != null) {
                    material.name.dispose();
                    material.name = null;
                }
            }
            materials.clear();
            materials = null;
        }
        if (layers != null) {
            int length = layers.length;
            for (i = 0; i < length; i++) {
                ObjectList list = layers[i];
                count = list.size;
                for (int j = 0; j < count; j++) {
                    Face face = (Face)list.get(j);
                    face.dispose();
                }
                list.clear();
                layers[i] = null;
            }
            layers = null;
        }
        if (controller != null) {
            controller.dispose();
            controller = null;
        }
        transform = null;
        bounds = null;
    }

    /**
     * Ticks every face in objects and in all layer lists, skipping lists that dispose has nulled.
     */
    public final void tick() {
        int count;
        int i;
        ObjectList list;
        if (objects != null) {
            count = objects.size;
            for (i = 0; i < count; i++) {
                Face face = (Face)objects.get(i);
                face.tick();
            }
        }
        if (layers != null) {
            count = layers.length;
            for (i = 0; i < count; i++) {
                list = layers[i];
                int size = list.size;
                for (int j = 0; j < size; j++) {
                    Face face = (Face)list.get(j);
                    face.tick();
                }
            }
        }
    }

    /**
     * Passes the level to the faces in objects and in the first layerCount layers.
     */
    public final void setLevel(int level) {
        ObjectList list;
        int i;
        int count = objects.size;
        for (i = 0; i < count; i++) {
            Face face = (Face)objects.get(i);
            face.setLevel(level);
        }
        if (layers != null) {
            count = layerCount;
            for (i = 0; i < count; i++) {
                list = layers[i];
                int size = list.size;
                for (int j = 0; j < size; j++) {
                    Face face = (Face)list.get(j);
                    face.setLevel(level);
                }
            }
        }
    }

}
