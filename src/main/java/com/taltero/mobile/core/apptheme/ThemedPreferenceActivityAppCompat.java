/*
 * Edge-to-edge preference base that records the application theme for subclasses through
 * getAppTheme. The window itself always uses the fixed preference style, which is set before
 * super.onCreate.
 */
package com.taltero.mobile.core.apptheme;

import android.os.Bundle;

import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.justsystems.atokmobile.pv.service.R;

public abstract class ThemedPreferenceActivityAppCompat extends EdgeToEdgeActivity {
    private AppTheme appTheme;
    public final AppTheme getAppTheme() {
        return this.appTheme;
    }
    protected void onCreate(Bundle savedInstanceState) {
        this.appTheme = AppTheme.forApplication(this);
        this.setTheme(R.style.Theme_ApplicationPreference);
        super.onCreate(savedInstanceState);
    }
}
