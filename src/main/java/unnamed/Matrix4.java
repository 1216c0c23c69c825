package unnamed;

/**
 * 4x4 float matrix, row-major, acting on column vectors: the translation is m03, m13, m23. A new
 * matrix is the identity.
 */
public final class Matrix4 {
    public float m00, m01, m02, m03, m10, m11, m12, m13, m20, m21, m22, m23, m30, m31, m32, m33;
    public Matrix4() { }
    public final void set(Matrix4 m) { }
    public final void setIdentity() { }
    /** this = a * b */
    public final void setProduct(Matrix4 a, Matrix4 b) { }
    /** this = this * m */
    public final void multiply(Matrix4 m) { }
    /** Sets the 3x3 rotation part from q and keeps the translation. */
    public final void setRotation(Quaternion q) { }
    /** These three set the whole matrix to a rotation about one axis, with no translation. */
    public final void setRotationX(float radians) { }
    public final void setRotationY(float radians) { }
    public final void setRotationZ(float radians) { }
    /** Sets the diagonal scale terms, keeping the rest. */
    public final void setScale(float sx, float sy, float sz) { }
    /** Sets only the translation terms. */
    public final void setTranslation(float x, float y, float z) { }
    public final void setTranslationFrom(Vector3 v) { }
    public final void getTranslation(Vector3 out) { }
    /** Copies the 3x3 linear part of m into this, keeping the rest. */
    public final void setLinear(Matrix4 m) { }
    /** Sets this to a rotation of angle radians about axis (unit) through the point pivot. */
    public final void rotateAround(Vector3 pivot, Vector3 axis, float angle) { }
    /** v = this * (v, 1), in place. */
    public final void transformPoint(Vector3 v) { }
    /** out = this * (in, 1); in is left unchanged. */
    public final void transformPointTo(Vector3 in, Vector3 out) { }
    /** v = rotation part * v, in place (no translation). */
    public final void transformVector(Vector3 v) { }
}
