/*
 * Start-page activity base that applies the start-page theme before creation, then installs the
 * inherited insets helper without a toolbar.
 */
package com.taltero.mobile.core.apptheme;

import android.os.Bundle;

import com.taltero.mobile.core.common.EdgeToEdgeActivity;

public abstract class ThemedNoActionBarActivity extends EdgeToEdgeActivity {
    protected void onCreate(Bundle savedInstanceState) {
        // Type 5 has no case, so the main start-page style is used.
        setTheme(AppTheme.forStartPage(this).getStyleFor(5));
        super.onCreate(savedInstanceState);
        insetsHelper.install(this, null);
    }
}
