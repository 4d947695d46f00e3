/*
 * Writes app settings to the default SharedPreferences. One Editor is created per writer, and put
 * calls build up in it, keyed by string resource ids. Nothing is saved until apply or commit2
 * runs. The static save helpers each create a writer, put one value and commit it synchronously.
 */
package app.prefs;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;

import androidx.preference.PreferenceManager;

public final class PreferenceWriter {

    private final Resources resources;
    /**
     * One editor per writer, so several puts are saved together by a single apply or commit2.
     */
    private final SharedPreferences.Editor editor;

    public PreferenceWriter(Context context) {
        resources = context.getResources();
        editor = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit();
    }

    //
    // 保存
    //
    public void apply() {
        // Saves asynchronously, with no result reported.
        editor.apply();
    }
    public void commit2() {
        // Saves synchronously, and the success flag from commit is discarded.
        editor.commit();
    }

    //
    // ユーティリティ
    //
    public static boolean clearAll(Context context) {
        // Removes every key from the default preferences and returns whether the synchronous
        // commit succeeded.
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).edit().clear().commit();

    }
    public static void saveBoolean(Context context, int prefId, boolean value) {
        // Each helper uses a new writer, so nothing left unsaved in other writers is committed
        // with it.
        PreferenceWriter pw = new PreferenceWriter(context);
        pw.putBoolean(prefId, value);
        pw.commit2();
    }

    public static void saveInt(Context context, int prefId, int value) {
        PreferenceWriter pw = new PreferenceWriter(context);
        pw.putInt(prefId, value);
        pw.commit2();
    }

    public static void saveLong(Context context, int prefId, long value) {
        PreferenceWriter pw = new PreferenceWriter(context);
        pw.putLong(prefId, value);
        pw.commit2();
    }

    public static void saveString(Context context, int prefId, String value) {
        PreferenceWriter pw = new PreferenceWriter(context);
        pw.putString(prefId, value);
        pw.commit2();
    }

    //
    // 追加
    //
    public void putBoolean(int prefId, boolean value) {
        // The resource id is resolved to its string key when the value is put; the value is
        // visible only after apply or commit2.
        editor.putBoolean(resources.getString(prefId), value);
    }

    public void putInt(int prefId, int value) {
        editor.putInt(resources.getString(prefId), value);
    }

    public void putLong(int prefId, long value) {
        editor.putLong(resources.getString(prefId), value);
    }

    public void putString(int prefId, String value) {
        editor.putString(resources.getString(prefId), value);
    }
}
