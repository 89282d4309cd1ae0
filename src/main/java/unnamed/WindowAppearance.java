/*
 * Sets the appearance bits selected by mask 8 on a window insets controller to the caller's value.
 */
package unnamed;

import android.view.WindowInsetsController;

public abstract class WindowAppearance {
    public static void setLightStatusBars(WindowInsetsController controller, int mask) {
        controller.setSystemBarsAppearance(mask, 8);
    }
}
