package unnamed;

import com.dorrenix.minifc.miniawt.Application;

/**
 * Stand-in for the phone's accelerometer, a device no machine here has. values is the reference
 * reading; readings fed through feed reach the current scene while enabled.
 */
public final class Accelerometer {
    public int[] values = new int[3];
    public boolean enabled;

    /** Takes a reading as the sensor would deliver it. */
    public final void feed(int x, int y, int z) {
        Scene scene = Application.desktop.scene;
        if (enabled && scene != null) {
            scene.onAccelerometer(x, y);
        }
    }
}
