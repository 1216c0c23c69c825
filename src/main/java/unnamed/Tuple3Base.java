package unnamed;

/**
 * Three float components shared by vectors and points.
 */
public class Tuple3Base {
    /**
     * Plain public fields, changed in place by subclasses and callers.
     */
    public float x, y, z;
}
