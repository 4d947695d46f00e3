/*
 * Opens the licence screen with Robolectric on a fresh application where use is not yet allowed,
 * clicks Agree, and checks everything that one click leaves behind: the allow-use flag, the
 * installed dictionary, an OK result and a finishing activity.
 */
package com.taltero.mobile.core.common;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;

import com.justsystems.atokmobile.pv.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import installer.DictionaryInstaller;

/**
 * The licence agreement screen records the user's agreement.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseActivityTest {

    @Test
    public void agreeRecordsTheAgreement() {
        Context context = RuntimeEnvironment.getApplication();
        assertFalse(AllowUsePrefs.isAllowUse(context));
        LicenseActivity eula = Robolectric.setupActivity(LicenseActivity.class);

        eula.findViewById(R.id.Agree).performClick();

        assertTrue(AllowUsePrefs.isAllowUse(context));
        // The dictionary install is checked right after the click, so it must be complete by the
        // time performClick returns.
        assertTrue(DictionaryInstaller.isInstalled(context));
        assertEquals(Activity.RESULT_OK, shadowOf(eula).getResultCode());
        assertTrue(eula.isFinishing());
    }
}
