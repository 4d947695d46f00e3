/*
 * Static display helpers. DISABLED is a fixed false, so isDisabled always returns false.
 */
package com.taltero.mobile.core.common;

import android.content.Context;

public abstract class DisplayUtils {
    private static final boolean DISABLED = false;

    /**
     * When true, key widths are measured against getDefaultDisplay instead of the resources'
     * display metrics.
     */
    public static boolean isDisabled() {
        return DISABLED;
    }

    /**
     * The width in pixels of the context's display.
     */
    public static int getDefaultDisplay(final Context context) {
        // The width comes from the context's resources, which follow the current orientation.
        return context.getResources().getDisplayMetrics().widthPixels;
    }
}
