/*
 * Sets the application's theme style for type 1 before the base onCreate runs, so the activity is
 * built with it.
 */
package com.taltero.mobile.core.apptheme;

import android.os.Bundle;

import com.taltero.mobile.core.common.EdgeToEdgeActivity;

public abstract class ThemedActivity extends EdgeToEdgeActivity {
    protected void onCreate(Bundle savedInstanceState) {
        // Type 1 hits the default case, giving the application's base style.
        setTheme(AppTheme.forApplication(this).getStyleFor(1));
        super.onCreate(savedInstanceState);
    }
}
