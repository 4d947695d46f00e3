/*
 * All its work happens in onCreate after the required super call; it sets no content view, so
 * nothing is drawn before it is gone.
 */
package com.taltero.mobile.core.lma;

import android.app.Activity;
import android.os.Bundle;

/**
 * Started when the wizard is left with the back key: it ends its task at once, so the wizard's task
 * leaves the recent-apps list.
 */
public class ActivateLicenseRemoveRecentsActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        finishAndRemoveTask();
    }
}
