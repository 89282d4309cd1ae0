/*
 * Pads the view by the window insets, then reports them as consumed so child views do not apply
 * them again. From API 30 only the status-bar insets are used, while older releases use all
 * system-window insets.
 */
package unnamed;

import android.graphics.Insets;
import android.os.Build;
import android.view.View;
import android.view.WindowInsets;

public final class InsetsPaddingListener implements View.OnApplyWindowInsetsListener {
    @Override
    public final WindowInsets onApplyWindowInsets(View view, WindowInsets windowInsets) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
            Insets insets = windowInsets.getInsets(WindowInsets.Type.statusBars());
            view.setPadding(insets.left, insets.top, insets.right, insets.bottom);
        } else {
            int left   = windowInsets.getSystemWindowInsetLeft();
            int top    = windowInsets.getSystemWindowInsetTop();
            int right  = windowInsets.getSystemWindowInsetRight();
            int bottom = windowInsets.getSystemWindowInsetBottom();
            view.setPadding(left, top, right, bottom);
        }

        // API 30 and later return the shared CONSUMED instance. Older releases return a copy with
        // the system-window insets consumed.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.R
                ? WindowInsets.CONSUMED
                : windowInsets.consumeSystemWindowInsets();
    }
}
