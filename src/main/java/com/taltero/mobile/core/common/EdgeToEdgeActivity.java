/*
 * Base activity that, from API 35 on, lays content out around the system bars and display cutouts
 * once setSupportActionBar registers a toolbar. The nested helper sets the status bar icon style
 * and reapplies the last seen insets at once. It then installs a listener on the decor view that
 * records each new set of insets. That listener pads the whole content, or with a toolbar pads the
 * toolbar's top and the content's sides and bottom. Below API 35, install does nothing.
 */
package com.taltero.mobile.core.common;

import android.app.Activity;
import android.content.res.Configuration;
import android.view.View;
import android.view.Window;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.Insets;
import androidx.core.view.ViewCompat;
import androidx.core.view.WindowCompat;
import androidx.core.view.WindowInsetsCompat;

public class EdgeToEdgeActivity extends AppCompatActivity {

    public static class EdgeToEdgeInsetsHelper {
        private Insets lastInsets;

        private WindowInsetsCompat applyWindowInsets(final Toolbar toolbar, final View content, WindowInsetsCompat windowInsets) {
            // Bars and cutout are merged into one Insets, so a notch is padded like a bar.
            // Returning CONSUMED stops child views from applying the same insets again.
            final Insets insets = windowInsets.getInsets(WindowInsetsCompat.Type.systemBars() | WindowInsetsCompat.Type.displayCutout());
            lastInsets = insets;
            applyPadding(insets, toolbar, content);
            return WindowInsetsCompat.CONSUMED;
        }

        /**
         * Light status bar icons are requested only when there is no toolbar; isDarkMode does not
         * affect the result.
         */
        private boolean negateFlag(boolean isToolbarAvailable, boolean isDarkMode) {
            return !isToolbarAvailable;
        }

        /**
         * Example: insets (0, 80, 0, 40) with a toolbar set the toolbar's top padding to 80 and
         * keep its other sides. The content gets left 0, right 0 and bottom 40, and keeps its own
         * top padding.
         */
        private void applyPadding(Insets insets, Toolbar toolbar, View content) {
            if (toolbar == null) {
                content.setPadding(insets.left, insets.top, insets.right, insets.bottom);
            } else {
                toolbar.setPadding(toolbar.getPaddingLeft(), insets.top, toolbar.getPaddingRight(),
                        toolbar.getPaddingBottom());
                content.setPadding(insets.left, content.getPaddingTop(), insets.right, insets.bottom);
            }
        }

        public void install(Activity activity, final Toolbar toolbar) {
            if (CompatUtils.isApi35OrNewer()) {
                boolean addMargin = toolbar != null;
                boolean isDarkMode = (activity.getResources().getConfiguration().uiMode
                        & Configuration.UI_MODE_NIGHT_MASK) == Configuration.UI_MODE_NIGHT_YES;

                Window window = activity.getWindow();
                View content = window.getDecorView();
                WindowCompat.getInsetsController(window, content).setAppearanceLightStatusBars(negateFlag(addMargin, isDarkMode));

                // lastInsets survives between install calls on the same helper, so a later
                // setSupportActionBar pads right away instead of waiting for the next insets
                // dispatch.
                if (lastInsets != null) {
                    applyPadding(lastInsets, toolbar, content);
                }
                ViewCompat.setOnApplyWindowInsetsListener(content, (view, windowInsets) -> applyWindowInsets(toolbar, view, windowInsets));
            }
        }
    }

    /**
     * One helper per activity, shared with subclasses.
     */
    protected final EdgeToEdgeInsetsHelper insetsHelper = new EdgeToEdgeInsetsHelper();

    @Override
    public void setSupportActionBar(Toolbar toolbar) {
        super.setSupportActionBar(toolbar);
        insetsHelper.install(this, toolbar);
    }
}
