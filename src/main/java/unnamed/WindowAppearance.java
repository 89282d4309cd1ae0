/*
 * Sets the light status-bar bit of a window insets controller's appearance to the caller's value.
 */
package unnamed;

import android.view.WindowInsetsController;

public abstract class WindowAppearance {
    public static void setLightStatusBars(WindowInsetsController controller, int appearance) {
        controller.setSystemBarsAppearance(appearance, WindowInsetsController.APPEARANCE_LIGHT_STATUS_BARS);
    }
}
