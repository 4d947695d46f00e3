/*
 * Confirmation dialog for a ClearSettingDialog preference that passes the yes-or-no result on to
 * that preference.
 */
package com.taltero.mobile.core.setting;

import android.os.Bundle;
import androidx.preference.PreferenceDialogFragmentCompat;

public final class ClearSettingDialogFragment extends PreferenceDialogFragmentCompat {
    /**
     * Puts the preference key under "key", the argument PreferenceDialogFragmentCompat reads to
     * find the preference that getPreference returns.
     */
    public static ClearSettingDialogFragment newInstance(final String key) {
        ClearSettingDialogFragment frag = new ClearSettingDialogFragment();
        Bundle args = new Bundle(1);
        args.putString("key", key);
        frag.setArguments(args);
        return frag;
    }

    /**
     * Forwards both outcomes to ClearSettingDialog.performReset. This fragment writes no
     * preference itself.
     */
    @Override
    public void onDialogClosed(final boolean positiveResult) {
        ((ClearSettingDialog) getPreference()).performReset(positiveResult);
    }
}
