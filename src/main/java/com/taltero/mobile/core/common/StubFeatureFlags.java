/*
 * Constant answers: isDisabled always returns false and getDefaultCount always returns 0, ignoring
 * the context it is given.
 */
package com.taltero.mobile.core.common;

import android.content.Context;

public abstract class StubFeatureFlags {
    private static final boolean DISABLED = false;

    public static boolean isDisabled() {
        return DISABLED;
    }

    public static int getDefaultCount(final Context context) {
        return 0;
    }
}
