/*
 * A DialogPreference with only the two-argument constructor, so it can be inflated from preference
 * XML. It adds no behaviour of its own.
 */
package com.taltero.mobile.core.setting;

import android.content.Context;
import android.util.AttributeSet;

import androidx.preference.DialogPreference;

/**
 * The open-source licence entry. Its dialog is the licence list that the settings fragment shows.
 */
public final class OssLicenseListPreference extends DialogPreference {

    public OssLicenseListPreference(Context context, AttributeSet attrs) {
        super(context, attrs);
    }
}
