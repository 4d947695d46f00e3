package com.taltero.mobile.core.fragment;

import androidx.preference.PreferenceFragmentCompat;

/**
 * The base of the app's preference screens.
 */
public abstract class BasePreferenceFragmentCompat extends PreferenceFragmentCompat {
}
