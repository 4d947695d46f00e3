/*
 * Checks the export and import round trip of PortSettingsActivity without a real document picker.
 * choose clicks a preference in PortSettingsFragment and confirms the dialog that follows. pick
 * takes the activity-for-result request that results, checks its request code and answers it with
 * a file URI. Export must come before the preferences are changed, so the file holds the original
 * values that import then restores. A second test feeds in a plain text file and reads the message
 * the activity keeps in resultMessage.
 */
package com.taltero.mobile.core.setting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;

import com.justsystems.atokmobile.pv.service.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;

import config.AppBridge;

/**
 * Settings are exported to a file through the document picker and come back on import.
 */
@RunWith(RobolectricTestRunner.class)
public class PortSettingsActivityTest {
    private final Application app = RuntimeEnvironment.getApplication();

    /**
     * Idles first so the dialog has been shown, then again after the click so the work it posts
     * runs. It clicks the positive button of whichever dialog was shown last.
     */
    private static void clickOk() {
        shadowOf(Looper.getMainLooper()).idle();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * Asserting the request code catches a request from the wrong preference; export uses 4 and
     * import uses 3 here.
     */
    private static void pick(PortSettingsActivity activity, int requestCode, Uri uri) {
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(requestCode, request.requestCode);
        // The result carries only the file URI as its data, the way a picker returns a chosen
        // document.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent().setData(uri));
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static void choose(PortSettingsActivity activity, int keyId) {
        PortSettingsFragment fragment = (PortSettingsFragment) activity.getSupportFragmentManager()
                .findFragmentById(R.id.content_frame);
        fragment.findPreference(activity.getString(keyId)).performClick();
        clickOk();
    }

    @Test
    public void exportedSettingsComeBackOnImport() throws Exception {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(app);
        // A string, a boolean, an int and a float are set, so the file must keep each type for the
        // assertions after import to pass.
        prefs.edit().putString("pref_kbd_tenkey_input", "2").putBoolean("pref_learning", false)
                .putInt("pref_sip_transparency", 40).putFloat("pref_kbd_flick_delay_ms", 1.5f).commit();
        PortSettingsActivity activity = Robolectric.setupActivity(PortSettingsActivity.class);
        Uri file = Uri.fromFile(new File(app.getFilesDir(), "atok_settings.atcf"));

        choose(activity, R.string.setting_key_export_settings);
        pick(activity, 4, file);
        // A non-empty file shows that export wrote something before the values are changed.
        assertTrue(new File(file.getPath()).length() > 0);

        // Two values are changed, one key is removed and one is added. After import the original
        // four are asserted; pref_extra is not checked either way.
        prefs.edit().putString("pref_kbd_tenkey_input", "0").putBoolean("pref_learning", true)
                .remove("pref_sip_transparency").putInt("pref_extra", 1).commit();
        choose(activity, R.string.setting_key_import_settings);
        pick(activity, 3, file);

        assertEquals("2", prefs.getString("pref_kbd_tenkey_input", null));
        assertFalse(prefs.getBoolean("pref_learning", true));
        assertEquals(40, prefs.getInt("pref_sip_transparency", 0));
        assertEquals(1.5f, prefs.getFloat("pref_kbd_flick_delay_ms", 0), 0);
        // the done dialog restarts the control panel
        clickOk();
        Intent restart = shadowOf(activity).getNextStartedActivity();
        assertEquals(AppBridge.controlPanelClass.getName(), restart.getComponent().getClassName());
        // The restart intent must name the control panel class and carry the string extra atcf set
        // to reboot.
        assertEquals("reboot", restart.getStringExtra("atcf"));
    }

    @Test
    public void aFileThatIsNoSettingsFileIsRefused() throws Exception {
        File other = new File(app.getFilesDir(), "notes.atcf");
        try (FileOutputStream out = new FileOutputStream(other)) {
            out.write("just some text\n".getBytes("UTF-8"));
        }
        PortSettingsActivity activity = Robolectric.setupActivity(PortSettingsActivity.class);

        choose(activity, R.string.setting_key_import_settings);
        pick(activity, 3, Uri.fromFile(other));

        // The refusal is read from resultMessage rather than from a dialog, and the preferences
        // are not checked.
        assertEquals(activity.getString(R.string.dialog_message_error_import_settings_file_incorrect),
                activity.resultMessage);
    }
}
