/*
 * Applies the application theme's list style before the base onCreate runs and the views are
 * built.
 */
package com.taltero.mobile.core.apptheme;

import android.os.Bundle;

import com.taltero.mobile.core.common.EdgeToEdgeActivity;

public abstract class ThemedListActivity extends EdgeToEdgeActivity {
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(AppTheme.forApplication(this).getListThemeRes());
        super.onCreate(savedInstanceState);
    }
}
