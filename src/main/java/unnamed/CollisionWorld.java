package unnamed;

import java.util.Vector;

/**
 * The faces of a scene group (without the excluded names) sorted into a grid of cells, for finding
 * the first face a moving point crosses.
 */
public final class CollisionWorld {
    public Contact contact = new Contact();

    /** Per triangle: its three corners in world space, then its unit normal (12 floats). */
    private float[] triangles;
    /** Per triangle: the index of its face and the dominant axis of its normal. */
    private int[] triangleFace, triangleAxis;
    private Face[] faces;
    /** Per face: the centre and half size of its world box (6 floats). */
    private float[] boxes;
    /** Triangle indices of each cell, x major then y then z. */
    private int[][] cells;
    /** marks[t] == mark when triangle t was already tested by this raycast. */
    private int[] marks;
    private int mark;
    private int cellsX, cellsY, cellsZ;
    private float minX, minY, minZ, sizeX, sizeY, sizeZ;

    /**
     * include/exclude are space-separated face names; null include takes every face. The
     * triangles are copied in world space once, so dynamic makes no difference here.
     */
    public CollisionWorld(SceneGroup group, boolean dynamic, int cellsX, int cellsY, int cellsZ, String includeNames, String excludeNames) {
        // Every object of the group is cast to Face below; a non-Face object throws
        // ClassCastException.
        Vector chosen = new Vector();
        int count = 0;
        for (int i = 0; i < group.objects.size; i++) {
            Face face = (Face) group.objects.get(i);
            String name = face.name.toString();
            // Faces that are not selectable or have no triangle list are left out and add nothing
            // to count.
            if (face.selectable && face.faces != null && (includeNames == null || listed(includeNames, name))
                    && (excludeNames == null || !listed(excludeNames, name))) {
                chosen.addElement(face);
                count += face.faces.size;
            }
        }
        faces = new Face[chosen.size()];
        chosen.copyInto(faces);
        boxes = new float[faces.length * 6];
        triangles = new float[count * 12];
        triangleFace = new int[count];
        triangleAxis = new int[count];
        marks = new int[count];
        // Starts inverted so the first vertex sets both ends.
        float[] world = { Float.MAX_VALUE, Float.MAX_VALUE, Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE, -Float.MAX_VALUE };
        float[] box = new float[6];
        int t = 0;
        for (int f = 0; f < faces.length; f++) {
            Face face = faces[f];
            int[] data = face.vertexData.data;
            box[0] = box[1] = box[2] = Float.MAX_VALUE;
            box[3] = box[4] = box[5] = -Float.MAX_VALUE;
            for (int i = 0; i < face.faces.size; i++, t++) {
                FaceIndices indices = (FaceIndices) face.faces.get(i);
                int o = t * 12;
                for (int k = 0; k < 3; k++) {
                    // Indices count vertices; each vertex is three ints from vertexData.offset.
                    int v = face.vertexData.offset + 3 * (k == 0 ? indices.index0 : k == 1 ? indices.index1 : indices.index2);
                    // 16.16 fixed point: 65536 is 1.0.
                    for (int c = 0; c < 3; c++) triangles[o + k * 3 + c] = data[v + c] / 65536f;
                    // The face's own transform first, then the group's; swapping them gives other
                    // world positions.
                    transform(face.transform, triangles, o + k * 3);
                    transform(group.transform, triangles, o + k * 3);
                    for (int c = 0; c < 3; c++) {
                        float value = triangles[o + k * 3 + c];
                        box[c] = Math.min(box[c], value);
                        box[c + 3] = Math.max(box[c + 3], value);
                    }
                }
                float[] p = triangles;
                float ux = p[o + 3] - p[o], uy = p[o + 4] - p[o + 1], uz = p[o + 5] - p[o + 2];
                float vx = p[o + 6] - p[o], vy = p[o + 7] - p[o + 1], vz = p[o + 8] - p[o + 2];
                float nx = uy * vz - uz * vy, ny = uz * vx - ux * vz, nz = ux * vy - uy * vx;
                float length = (float) Math.sqrt(nx * nx + ny * ny + nz * nz);
                // A zero-area triangle keeps the all-zero normal of the new array.
                if (length > 0) {
                    p[o + 9] = nx / length;
                    p[o + 10] = ny / length;
                    p[o + 11] = nz / length;
                }
                // Ties go to x, then y, so a 45 degree face counts as x.
                nx = Math.abs(nx);
                ny = Math.abs(ny);
                nz = Math.abs(nz);
                triangleAxis[t] = nx >= ny && nx >= nz ? 0 : ny >= nz ? 1 : 2;
                triangleFace[t] = f;
            }
            for (int c = 0; c < 3; c++) {
                // Centre and half size; a box from 2 to 6 gives centre 4, half 2.
                boxes[f * 6 + c] = (box[c] + box[c + 3]) * 0.5f;
                boxes[f * 6 + 3 + c] = (box[c + 3] - box[c]) * 0.5f;
                world[c] = Math.min(world[c], box[c]);
                world[c + 3] = Math.max(world[c + 3], box[c + 3]);
            }
        }
        this.cellsX = cellsX;
        this.cellsY = cellsY;
        this.cellsZ = cellsZ;
        minX = world[0];
        minY = world[1];
        minZ = world[2];
        // A flat world still needs cells of some size
        sizeX = Math.max((world[3] - minX) / cellsX, 1e-3f);
        sizeY = Math.max((world[4] - minY) / cellsY, 1e-3f);
        sizeZ = Math.max((world[5] - minZ) / cellsZ, 1e-3f);
        // First count each cell's triangles, then fill the cells
        int[] sizes = new int[cellsX * cellsY * cellsZ];
        cells = new int[sizes.length][];
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < count; i++) {
                float[] p = triangles;
                int o = i * 12;
                // Each triangle goes into every cell its box touches; cells are clamped, so points
                // outside the world land in edge cells.
                int x1 = cell(Math.max(p[o], Math.max(p[o + 3], p[o + 6])), minX, sizeX, cellsX);
                int y1 = cell(Math.max(p[o + 1], Math.max(p[o + 4], p[o + 7])), minY, sizeY, cellsY);
                int z1 = cell(Math.max(p[o + 2], Math.max(p[o + 5], p[o + 8])), minZ, sizeZ, cellsZ);
                for (int x = cell(Math.min(p[o], Math.min(p[o + 3], p[o + 6])), minX, sizeX, cellsX); x <= x1; x++) {
                    for (int y = cell(Math.min(p[o + 1], Math.min(p[o + 4], p[o + 7])), minY, sizeY, cellsY); y <= y1; y++) {
                        for (int z = cell(Math.min(p[o + 2], Math.min(p[o + 5], p[o + 8])), minZ, sizeZ, cellsZ); z <= z1; z++) {
                            // x major, then y, then z, matching raycast.
                            int c = (x * cellsY + y) * cellsZ + z;
                            if (pass == 0) sizes[c]++;
                            else cells[c][--sizes[c]] = i;
                        }
                    }
                }
            }
            // After counting, each cell gets an exact array; the second pass fills it from the
            // end, taking sizes back to 0.
            for (int c = 0; pass == 0 && c < sizes.length; c++) cells[c] = new int[sizes[c]];
        }
    }

    /**
     * The first face crossed on the way from from to to whose normal's dominant axis is side (0 x,
     * 1 y, 2 z), or null; fills contact. scratchA and scratchB are work vectors. mode 2 tests both
     * sides of each face.
     */
    public final Face raycast(Vector3 from, Vector3 to, Vector3 scratchA, Vector3 scratchB, int side, int mode) {
        // After release there is nothing to hit.
        if (cells == null) return null;
        float dx = to.x - from.x, dy = to.y - from.y, dz = to.z - from.z;
        // Any accepted hit has along at most 1, so 2 means none yet.
        float best = 2;
        int hit = -1;
        // A new mark per raycast lets a triangle that sits in several cells be tested once, with
        // no clearing.
        mark++;
        // The steps are short, so the cells of the segment's box are few
        int x1 = cell(Math.max(from.x, to.x), minX, sizeX, cellsX);
        int y1 = cell(Math.max(from.y, to.y), minY, sizeY, cellsY);
        int z1 = cell(Math.max(from.z, to.z), minZ, sizeZ, cellsZ);
        for (int x = cell(Math.min(from.x, to.x), minX, sizeX, cellsX); x <= x1; x++) {
            for (int y = cell(Math.min(from.y, to.y), minY, sizeY, cellsY); y <= y1; y++) {
                for (int z = cell(Math.min(from.z, to.z), minZ, sizeZ, cellsZ); z <= z1; z++) {
                    int[] list = cells[(x * cellsY + y) * cellsZ + z];
                    for (int i = 0; i < list.length; i++) {
                        int t = list[i];
                        // Only triangles whose normal's dominant axis is side are tested.
                        if (marks[t] == mark || triangleAxis[t] != side) continue;
                        marks[t] = mark;
                        // Segment against triangle (Moller-Trumbore), t along the segment in 0..1
                        float[] p = triangles;
                        int o = t * 12;
                        float e1x = p[o + 3] - p[o], e1y = p[o + 4] - p[o + 1], e1z = p[o + 5] - p[o + 2];
                        float e2x = p[o + 6] - p[o], e2y = p[o + 7] - p[o + 1], e2z = p[o + 8] - p[o + 2];
                        float px = dy * e2z - dz * e2y, py = dz * e2x - dx * e2z, pz = dx * e2y - dy * e2x;
                        float det = e1x * px + e1y * py + e1z * pz;
                        // det > 0 when the segment enters from the back; only mode 2 takes those
                        if (det > -1e-9f && (mode != 2 || det < 1e-9f)) continue;
                        float inverse = 1 / det;
                        float sx = from.x - p[o], sy = from.y - p[o + 1], sz = from.z - p[o + 2];
                        float u = (sx * px + sy * py + sz * pz) * inverse;
                        if (u < 0 || u > 1) continue;
                        float qx = sy * e1z - sz * e1y, qy = sz * e1x - sx * e1z, qz = sx * e1y - sy * e1x;
                        float v = (dx * qx + dy * qy + dz * qz) * inverse;
                        if (v < 0 || u + v > 1) continue;
                        float along = (e2x * qx + e2y * qy + e2z * qz) * inverse;
                        // along outside 0..1 lies before from or beyond to.
                        if (along >= 0 && along <= 1 && along < best) {
                            best = along;
                            hit = t;
                        }
                    }
                }
            }
        }
        if (hit < 0) return null;
        Contact c = contact;
        c.face = faces[triangleFace[hit]];
        c.point.x = from.x + dx * best;
        c.point.y = from.y + dy * best;
        c.point.z = from.z + dz * best;
        float[] n = triangles;
        int o = hit * 12 + 9;
        // The normal points back toward from
        float sign = n[o] * dx + n[o + 1] * dy + n[o + 2] * dz > 0 ? -1 : 1;
        c.normal.x = n[o] * sign;
        c.normal.y = n[o + 1] * sign;
        c.normal.z = n[o + 2] * sign;
        int b = triangleFace[hit] * 6;
        // Relative to the face box from the constructor.
        c.localDirection.x = local(c.point.x, b, 0);
        c.localDirection.y = local(c.point.y, b, 1);
        c.localDirection.z = local(c.point.z, b, 2);
        return c.face;
    }

    /**
     * After this raycast returns null; the object is not usable again.
     */
    public final void release() {
        triangles = null;
        triangleFace = triangleAxis = marks = null;
        faces = null;
        boxes = null;
        cells = null;
        contact.face = null;
    }

    /** The point's coordinate relative to the face box, -1..1 inside it; 0 across a flat box. */
    private float local(float value, int box, int axis) {
        float half = boxes[box + 3 + axis];
        // A box thinner than 1e-3 on this axis would divide by nearly 0.
        return half < 1e-3f ? 0 : (value - boxes[box + axis]) / half;
    }

    private static int cell(float value, float min, float size, int count) {
        // With min 0, size 10 and count 4, a value of 45 gives 4, clamped to 3.
        int c = (int) ((value - min) / size);
        return c < 0 ? 0 : c >= count ? count - 1 : c;
    }

    /** p[o..o+2] = m * (p[o..o+2], 1) */
    private static void transform(Matrix4 m, float[] p, int o) {
        float x = p[o], y = p[o + 1], z = p[o + 2];
        p[o] = m.m00 * x + m.m01 * y + m.m02 * z + m.m03;
        p[o + 1] = m.m10 * x + m.m11 * y + m.m12 * z + m.m13;
        p[o + 2] = m.m20 * x + m.m21 * y + m.m22 * z + m.m23;
    }

    /** True when name is one of the space-separated names of list. */
    private static boolean listed(String list, String name) {
        // Padding with spaces matches whole names only: "wing" is not found in "wings tail".
        return (" " + list + " ").indexOf(" " + name + " ") != -1;
    }
}
