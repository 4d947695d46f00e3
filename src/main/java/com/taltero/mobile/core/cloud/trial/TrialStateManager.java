/*
 * Static hooks that the trial screens call to record state. onRegistrationFinished sets
 * pref_using_trial in the eternal preferences. onPurchaseGuideShown leaves the clearing to
 * TrialPeriod.clearTrial. setActive only records a volatile flag.
 */
package com.taltero.mobile.core.cloud.trial;

import android.content.Context;
import android.content.SharedPreferences;

import com.justsystems.atokmobile.pv.service.R;

import trial.TrialPeriod;

/**
 * The trial's state as its screens move it: registering for the trial starts it (the eternal
 * pref_using_trial that TrialPeriod reads), and the purchase guide, shown once it is over, ends it.
 */
public final class TrialStateManager {
    /** Whether a trial registration screen is in the foreground. */
    private static volatile boolean active;

    private TrialStateManager() {
    }

    public static void setActive(boolean isActive) {
        active = isActive;
    }

    public static void onRegistrationFinished(Context context) {
        SharedPreferences prefs = context.getSharedPreferences(
                context.getString(R.string.prefname_eternal), Context.MODE_PRIVATE);
        // commit writes at once, so the flag is on disk before the call returns.
        prefs.edit().putBoolean(context.getString(R.string.pref_using_trial), true).commit();
    }

    public static void onPurchaseGuideShown(Context context) {
        TrialPeriod.clearTrial(context);
    }
}
