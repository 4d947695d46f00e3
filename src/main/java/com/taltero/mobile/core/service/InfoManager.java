/*
 * Reports whether direct input has an app the user has not picked yet. InfoManager creates one
 * AtokDirectInfo for its context and hands out that same object. hasNew reads the history slots
 * from the default shared preferences on every call and compares them with the activities returned
 * by AtokDirect.queryActivities. Nothing is cached, so the answer follows preference changes at
 * once.
 */
package com.taltero.mobile.core.service;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;

import androidx.preference.PreferenceManager;

import com.taltero.mobile.core.common.AtokDirect;
import com.justsystems.atokmobile.pv.service.R;

import java.util.HashSet;
import java.util.Set;

/**
 * What the input method has new for the user. For direct input: an app answering the replace
 * intent that is not in the direct-input history yet.
 */
public final class InfoManager {
    private final AtokDirectInfo atokDirectInfo;

    InfoManager(Context context) {
        atokDirectInfo = new AtokDirectInfo(context);
    }

    public AtokDirectInfo getAtokDirectInfo() {
        return atokDirectInfo;
    }

    public static final class AtokDirectInfo {
        private final Context context;

        AtokDirectInfo(Context context) {
            this.context = context;
        }

        /** True when an app answering the replace intent has never been chosen. */
        public boolean hasNew() {
            // The preference keys come from string resources, and a slot index is appended to each
            // key.
            final SharedPreferences pref = PreferenceManager.getDefaultSharedPreferences(context);
            final String pkgKey = context.getString(R.string.pref_mushroom_history_pkg);
            final String clsKey = context.getString(R.string.pref_mushroom_history_cls);
            final Set<String> used = new HashSet<String>();
            // Reads history slots 0 through 19; a missing slot contributes the empty package and
            // class defaults. Each entry joins package and class the same way as the activity
            // check below, so both sides build comparable keys.
            for (int i = 0; i < 20; ++i) {
                used.add(pref.getString(pkgKey + i, "") + pref.getString(clsKey + i, ""));
            }
            // Returns true at the first activity whose package plus class is not in the set. An
            // empty query result gives false.
            for (Object o : AtokDirect.queryActivities(context)) {
                // Each element of the query result is cast, so it must be an ActivityInfo.
                final ActivityInfo ai = (ActivityInfo) o;
                if (!used.contains(ai.packageName + ai.name)) {
                    return true;
                }
            }
            return false;
        }
    }
}
