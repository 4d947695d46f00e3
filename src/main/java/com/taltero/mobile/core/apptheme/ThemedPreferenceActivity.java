/*
 * Preference activity base that sets the application theme's main style (type 1) before the
 * framework creates the activity.
 */
package com.taltero.mobile.core.apptheme;

import android.os.Bundle;
import android.preference.PreferenceActivity;

public abstract class ThemedPreferenceActivity extends PreferenceActivity {
    private AppTheme appTheme;

    protected void onCreate(Bundle savedInstanceState) {
        this.appTheme = AppTheme.forApplication(this);
        this.setTheme(this.appTheme.getStyleFor(1));
        super.onCreate(savedInstanceState);
    }
}
