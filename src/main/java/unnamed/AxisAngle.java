package unnamed;

/**
 * A rotation as an axis and an angle.
 */
public final class AxisAngle {
}
