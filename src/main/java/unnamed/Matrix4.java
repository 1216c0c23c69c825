package unnamed;

/**
 * 4x4 float matrix, row-major, acting on column vectors: the translation is m03, m13, m23. A new
 * matrix is the identity.
 */
public final class Matrix4 {
    /**
     * mRC is row R, column C.
     */
    public float m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33;
    public Matrix4() { setIdentity(); }
    public final void set(Matrix4 m) {
        setLinear(m);
        m03 = m.m03; m13 = m.m13; m23 = m.m23;
        m30 = m.m30; m31 = m.m31; m32 = m.m32; m33 = m.m33;
    }
    public final void setIdentity() {
        m01 = m02 = m03 = m10 = m12 = m13 = m20 = m21 = m23 = m30 = m31 = m32 = 0;
        m00 = m11 = m22 = m33 = 1;
    }
    /** this = a * b */
    public final void setProduct(Matrix4 a, Matrix4 b) {
        // Locals first, so a or b may be this matrix
        float r00 = a.m00 * b.m00 + a.m01 * b.m10 + a.m02 * b.m20 + a.m03 * b.m30;
        float r01 = a.m00 * b.m01 + a.m01 * b.m11 + a.m02 * b.m21 + a.m03 * b.m31;
        float r02 = a.m00 * b.m02 + a.m01 * b.m12 + a.m02 * b.m22 + a.m03 * b.m32;
        float r03 = a.m00 * b.m03 + a.m01 * b.m13 + a.m02 * b.m23 + a.m03 * b.m33;
        float r10 = a.m10 * b.m00 + a.m11 * b.m10 + a.m12 * b.m20 + a.m13 * b.m30;
        float r11 = a.m10 * b.m01 + a.m11 * b.m11 + a.m12 * b.m21 + a.m13 * b.m31;
        float r12 = a.m10 * b.m02 + a.m11 * b.m12 + a.m12 * b.m22 + a.m13 * b.m32;
        float r13 = a.m10 * b.m03 + a.m11 * b.m13 + a.m12 * b.m23 + a.m13 * b.m33;
        float r20 = a.m20 * b.m00 + a.m21 * b.m10 + a.m22 * b.m20 + a.m23 * b.m30;
        float r21 = a.m20 * b.m01 + a.m21 * b.m11 + a.m22 * b.m21 + a.m23 * b.m31;
        float r22 = a.m20 * b.m02 + a.m21 * b.m12 + a.m22 * b.m22 + a.m23 * b.m32;
        float r23 = a.m20 * b.m03 + a.m21 * b.m13 + a.m22 * b.m23 + a.m23 * b.m33;
        float r30 = a.m30 * b.m00 + a.m31 * b.m10 + a.m32 * b.m20 + a.m33 * b.m30;
        float r31 = a.m30 * b.m01 + a.m31 * b.m11 + a.m32 * b.m21 + a.m33 * b.m31;
        float r32 = a.m30 * b.m02 + a.m31 * b.m12 + a.m32 * b.m22 + a.m33 * b.m32;
        float r33 = a.m30 * b.m03 + a.m31 * b.m13 + a.m32 * b.m23 + a.m33 * b.m33;
        m00 = r00; m01 = r01; m02 = r02; m03 = r03;
        m10 = r10; m11 = r11; m12 = r12; m13 = r13;
        m20 = r20; m21 = r21; m22 = r22; m23 = r23;
        m30 = r30; m31 = r31; m32 = r32; m33 = r33;
    }
    /** this = this * m */
    public final void multiply(Matrix4 m) { setProduct(this, m); }
    /** Sets the 3x3 rotation part from q and keeps the translation. */
    public final void setRotation(Quaternion q) {
        // q must be unit length. Otherwise the 3x3 part also scales and skews.
        float x = q.x, y = q.y, z = q.z, w = q.w;
        m00 = 1 - 2 * (y * y + z * z); m01 = 2 * (x * y - z * w);     m02 = 2 * (x * z + y * w);
        m10 = 2 * (x * y + z * w);     m11 = 1 - 2 * (x * x + z * z); m12 = 2 * (y * z - x * w);
        m20 = 2 * (x * z - y * w);     m21 = 2 * (y * z + x * w);     m22 = 1 - 2 * (x * x + y * y);
    }
    /** These three set the whole matrix to a rotation about one axis, with no translation. */
    public final void setRotationX(float radians) {
        float c = MathUtil.cos(radians), s = MathUtil.sin(radians);
        // Resetting first clears any earlier translation and scale.
        setIdentity();
        m11 = c; m12 = -s;
        m21 = s; m22 = c;
    }
    public final void setRotationY(float radians) {
        float c = MathUtil.cos(radians), s = MathUtil.sin(radians);
        setIdentity();
        m00 = c; m02 = s;
        m20 = -s; m22 = c;
    }
    public final void setRotationZ(float radians) {
        float c = MathUtil.cos(radians), s = MathUtil.sin(radians);
        setIdentity();
        m00 = c; m01 = -s;
        m10 = s; m11 = c;
    }
    /** Sets the diagonal scale terms, keeping the rest. */
    public final void setScale(float sx, float sy, float sz) { m00 = sx; m11 = sy; m22 = sz; }
    /** Sets only the translation terms. */
    public final void setTranslation(float x, float y, float z) { m03 = x; m13 = y; m23 = z; }
    public final void setTranslationFrom(Vector3 v) { setTranslation(v.x, v.y, v.z); }
    public final void getTranslation(Vector3 out) { out.set(m03, m13, m23); }
    /** Copies the 3x3 linear part of m into this, keeping the rest. */
    public final void setLinear(Matrix4 m) {
        m00 = m.m00; m01 = m.m01; m02 = m.m02;
        m10 = m.m10; m11 = m.m11; m12 = m.m12;
        m20 = m.m20; m21 = m.m21; m22 = m.m22;
    }
    /** Sets this to a rotation of angle radians about axis (unit) through the point pivot. */
    public final void rotateAround(Vector3 pivot, Vector3 axis, float angle) {
        // Rodrigues' rotation matrix R, then the translation pivot - R * pivot keeps pivot in place
        float c = MathUtil.cos(angle), s = MathUtil.sin(angle), t = 1 - c;
        float x = axis.x, y = axis.y, z = axis.z;
        setIdentity();
        m00 = t * x * x + c;     m01 = t * x * y - s * z; m02 = t * x * z + s * y;
        m10 = t * x * y + s * z; m11 = t * y * y + c;     m12 = t * y * z - s * x;
        m20 = t * x * z - s * y; m21 = t * y * z + s * x; m22 = t * z * z + c;
        float px = pivot.x, py = pivot.y, pz = pivot.z;
        // Example: pivot (1,0,0), axis z, 90 degrees. R * pivot = (0,1,0), so the translation is
        // (1,-1,0) and pivot maps to itself.
        m03 = px - (m00 * px + m01 * py + m02 * pz);
        m13 = py - (m10 * px + m11 * py + m12 * pz);
        m23 = pz - (m20 * px + m21 * py + m22 * pz);
    }
    /** v = this * (v, 1), in place. */
    public final void transformPoint(Vector3 v) { transformPointTo(v, v); }
    /** out = this * (in, 1); in is left unchanged. */
    public final void transformPointTo(Vector3 in, Vector3 out) {
        // Reading into locals first lets in and out be the same vector.
        float x = in.x, y = in.y, z = in.z;
        // The bottom row is ignored: the matrix is treated as affine, with no divide by w.
        out.set(m00 * x + m01 * y + m02 * z + m03, m10 * x + m11 * y + m12 * z + m13, m20 * x + m21 * y + m22 * z + m23);
    }
    /** v = rotation part * v, in place (no translation). */
    public final void transformVector(Vector3 v) {
        float x = v.x, y = v.y, z = v.z;
        // Leaves out the translation, so this suits directions rather than points.
        v.set(m00 * x + m01 * y + m02 * z, m10 * x + m11 * y + m12 * z, m20 * x + m21 * y + m22 * z);
    }
}
