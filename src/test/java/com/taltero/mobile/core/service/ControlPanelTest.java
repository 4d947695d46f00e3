/*
 * Tests the control panel activity as the manifest declares it: start resolves the class from
 * AppBridge.controlPanelClass, then builds it and idles. The current screen is always the
 * ControlPanelFragment in content_frame. open clicks a sub-screen entry and checks that the new
 * top fragment's key matches, and popping the back stack returns one screen. all collects
 * preferences of one class across nested groups, and confirmDialog confirms a dialog preference
 * whose fragment carries DIALOG_TAG. Together they cover navigation, switches that enable other
 * entries, a seek-bar value reread by a running service, resets, choices stored from dialogs, and
 * the screens the panel starts.
 */
package com.taltero.mobile.core.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.os.Looper;
import android.app.Dialog;
import android.widget.RadioGroup;
import android.widget.SeekBar;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceGroup;

import com.justsystems.atokmobile.pv.service.AtokControlPanel;
import com.justsystems.atokmobile.pv.service.AtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.fixedform.CategoryList;
import com.taltero.mobile.core.mycolle.MycolleUtility;
import com.taltero.mobile.core.setting.AppPrivacyPolicyDialog;
import com.taltero.mobile.core.setting.ClearSettingDialog;
import com.taltero.mobile.core.setting.EulaDialog;
import com.taltero.mobile.core.setting.OssLicenseListPreference;
import com.taltero.mobile.core.setting.TenkeyInputChooserDialog;
import com.taltero.mobile.core.setting.UsageFeedBackDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import app.prefs.PreferenceReader;
import app.prefs.PreferenceWriter;
import config.AppBridge;

@RunWith(RobolectricTestRunner.class)
public class ControlPanelTest {
    /**
     * The tag the preference fragment gives its dialog fragments; confirmDialog and the
     * licence-list check find dialogs by it.
     */
    private static final String DIALOG_TAG = "android.support.v7.preference.PreferenceFragment.DIALOG";
    private final Application context = RuntimeEnvironment.getApplication();

    private AtokControlPanel start() {
        Intent intent = new Intent(context, AppBridge.controlPanelClass);
        // Resolving the intent first proves the class is declared in the manifest before the
        // activity is built from it.
        ResolveInfo info = context.getPackageManager().resolveActivity(intent, 0);
        assertNotNull("control panel not in the manifest", info);
        AtokControlPanel activity = Robolectric.buildActivity(AtokControlPanel.class, intent).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    /**
     * content_frame holds the shown screen's fragment, so after any navigation top returns the
     * screen currently on display.
     */
    private ControlPanelFragment top(AtokControlPanel activity) {
        return (ControlPanelFragment) activity.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    /**
     * The failure message is the key string, so a missing preference is named when the test fails.
     */
    private Preference find(ControlPanelFragment fragment, int keyRes) {
        Preference pref = fragment.findPreference(context.getString(keyRes));
        assertNotNull(context.getString(keyRes), pref);
        return pref;
    }

    /** The preferences of a class in a screen, in order. */
    private <T extends Preference> java.util.List<T> all(PreferenceGroup group, Class<T> type) {
        java.util.List<T> found = new java.util.ArrayList<T>();
        for (int i = 0; i < group.getPreferenceCount(); i++) {
            Preference pref = group.getPreference(i);
            if (type.isInstance(pref)) {
                found.add(type.cast(pref));
            } else if (pref instanceof PreferenceGroup) {
                found.addAll(all((PreferenceGroup) pref, type));
            }
        }
        return found;
    }

    /** Clicks a sub-screen entry and returns the fragment that shows it. */
    private ControlPanelFragment open(AtokControlPanel activity, int keyRes) {
        // The key check proves the click replaced the shown fragment with that sub-screen rather
        // than leaving the old one.
        find(top(activity), keyRes).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        ControlPanelFragment shown = top(activity);
        assertEquals(context.getString(keyRes), shown.getPreferenceScreen().getKey());
        return shown;
    }

    /** Clicks a dialog preference and confirms its dialog with the given seek-bar progress (-1: none). */
    private void confirmDialog(AtokControlPanel activity, Preference pref, int progress) {
        // A progress of -1 leaves the dialog's seek bar alone; after OK the idle lets the value be
        // saved and its listeners run.
        pref.performClick();
        shadowOf(Looper.getMainLooper()).idle();
        DialogFragment dialog = (DialogFragment) activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG);
        assertNotNull(dialog);
        AlertDialog alert = (AlertDialog) dialog.getDialog();
        if (progress >= 0) {
            ((SeekBar) alert.findViewById(R.id.seekBar)).setProgress(progress);
        }
        alert.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void controlPanelOpensFromTheManifest() {
        AtokControlPanel activity = start();
        ControlPanelFragment fragment = top(activity);
        assertNotNull(fragment);
        // The top level of atok_pref, titled in the tool bar.
        assertEquals(null, fragment.getPreferenceScreen().getKey());
        assertEquals(fragment.getPreferenceScreen().getTitle(), activity.getTitle());
        assertTrue(find(fragment, R.string.setting_key_atok_version).getSummary().toString()
                .contains(context.getString(R.string.ime_copyright)));
        assertNotNull(activity.getPurchaseHelper());
    }

    @Test
    public void eachSubScreenOpens() {
        AtokControlPanel activity = start();
        ControlPanelFragment common = open(activity, R.string.setting_key_kbd_common);
        // The screen stores its defaults: the keyboard's own (toggle input off).
        assertFalse(new PreferenceReader(context).getBoolean(R.string.pref_kbd_multitap_toggle_enable, true));
        // Satellite input (the default): gesture settings on, flick settings off.
        assertTrue(find(common, R.string.pref_kbd_gesture_input_settings).isEnabled());
        assertFalse(find(common, R.string.pref_kbd_flick_input_settings).isEnabled());
        // Each pop goes back one screen: common, then gesture and back, then auto cursor and back,
        // and a final pop returns to the root where the design entry lives.
        open(activity, R.string.pref_kbd_gesture_input_settings);
        activity.getSupportFragmentManager().popBackStackImmediate();
        open(activity, R.string.pref_kbd_auto_cursor_settings);
        activity.getSupportFragmentManager().popBackStackImmediate();
        activity.getSupportFragmentManager().popBackStackImmediate();

        ControlPanelFragment design = open(activity, R.string.setting_key_design);
        // The default transparency shows as its stored value, 50.
        assertEquals("50", find(design, R.string.pref_sip_transparency).getSummary().toString());
        ControlPanelFragment floating = open(activity, R.string.setting_floating_kbd);
        // The transparent keyboard follows the two floating switches.
        assertFalse(find(floating, R.string.pref_sip_transparent_kbd).isEnabled());
        // With both floating switches off the transparent option is disabled; turning on the
        // landscape switch enables it.
        find(floating, R.string.pref_sip_floating_kbd_land).performClick();
        assertTrue(find(floating, R.string.pref_sip_transparent_kbd).isEnabled());
    }

    @Test
    public void seekBarDialogChangesTheRunningKeyboardsSettings() {
        // Portrait floating and transparency are on before the service starts, so getKeyScale(1)
        // follows the transparency: the default 50 gives 0.5.
        PreferenceWriter.saveBoolean(context, R.string.pref_sip_floating_kbd_port, true);
        PreferenceWriter.saveBoolean(context, R.string.pref_sip_transparent_kbd, true);
        AtokInputMethodService service = Robolectric.buildService(AtokInputMethodService.class).create().get();
        assertEquals(0.5f, service.getSettings().getKeyScale(1), 0.001f);
        AtokControlPanel activity = start();
        ControlPanelFragment design = open(activity, R.string.setting_key_design);
        Preference transparency = find(design, R.string.pref_sip_transparency);

        // The bar runs 0..60 for stored values 20..80.
        confirmDialog(activity, transparency, 10);

        // Progress 10 is stored as 30 and shown as the summary, and the running service now
        // reports 0.3.
        assertEquals(30, new PreferenceReader(context).getInt(R.string.pref_sip_transparency, -1));
        assertEquals("30", transparency.getSummary().toString());
        // The running keyboard has reread it.
        assertEquals(0.3f, service.getSettings().getKeyScale(1), 0.001f);
    }

    @Test
    public void clearSettingsResetsThemAndRestartsThePanel() {
        // Non-default values first, so the reset visibly returns flick sensitivity from 80 to 50
        // and candidate rows from "3" to 2.
        PreferenceWriter.saveInt(context, R.string.pref_kbd_flick_sensitivity, 80);
        PreferenceWriter.saveString(context, R.string.pref_candidates_port, "3");
        AtokControlPanel activity = start();

        // The reset entry is a dialog preference without a seek bar, hence -1.
        confirmDialog(activity, find(top(activity), R.string.setting_key_reset_settings), -1);

        KeyboardSettings settings = new KeyboardSettings(context);
        assertEquals(50, settings.getFlickSensitivity());
        assertEquals(2, settings.getCandidateRows(true));
        // Besides finishing, the panel starts a fresh copy of itself, found in the application's
        // started-activity queue.
        assertTrue(activity.isFinishing());
        Intent restarted = shadowOf(context).getNextStartedActivity();
        assertEquals(AtokControlPanel.class.getName(), restarted.getComponent().getClassName());
    }

    @Test
    public void tenkeyInputChoiceEnablesItsSubScreens() {
        AtokControlPanel activity = start();
        ControlPanelFragment common = open(activity, R.string.setting_key_kbd_common);
        TenkeyInputChooserDialog chooser = (TenkeyInputChooserDialog) find(common, R.string.pref_kbd_tenkey_input);

        // callChangeListener runs the chooser's listener with the new value without opening its
        // dialog.
        chooser.callChangeListener("2");
        assertTrue(find(common, R.string.pref_kbd_flick_input_settings).isEnabled());
        assertFalse(find(common, R.string.pref_kbd_gesture_input_settings).isEnabled());
        assertTrue(find(common, R.string.pref_kbd_multitap_toggle_enable).isEnabled());

        chooser.callChangeListener("3");
        assertFalse(find(common, R.string.pref_kbd_flick_input_settings).isEnabled());
        assertFalse(find(common, R.string.pref_kbd_gesture_input_settings).isEnabled());
        assertFalse(find(common, R.string.pref_kbd_multitap_toggle_enable).isEnabled());
        assertTrue(find(common, R.string.pref_kbd_auto_cursor_settings).isEnabled());
        // Value "3" shows entry 3 of setting_kbd_input as the summary.
        assertEquals(context.getResources().getStringArray(R.array.setting_kbd_input)[3], chooser.getSummary().toString());
    }

    @Test
    public void usageFeedbackChoiceIsStored() {
        AtokControlPanel activity = start();
        // The first UsageFeedBackDialog on the root screen opens a plain dialog rather than a
        // dialog fragment, so ShadowDialog finds it.
        all(top(activity).getPreferenceScreen(), UsageFeedBackDialog.class).get(0).performClick();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Sending is chosen while nothing is stored.
        RadioGroup group = dialog.findViewById(R.id.radio_group);
        assertEquals(R.id.send_button, group.getCheckedRadioButtonId());
        group.check(R.id.not_send_button);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        // Read with default true, so only a stored false passes.
        assertFalse(new PreferenceReader(context).getBoolean(R.string.pref_usage_feedback, true));
    }

    @Test
    public void informationDialogsOpen() {
        AtokControlPanel activity = start();
        PreferenceGroup root = top(activity).getPreferenceScreen();
        // The licence and privacy entries each open their own plain dialog; both are dismissed
        // before the licence list, which shows a dialog fragment under DIALOG_TAG once idled.
        all(root, EulaDialog.class).get(0).performClick();
        Dialog eula = ShadowDialog.getLatestDialog();
        assertTrue(eula.isShowing());
        all(root, AppPrivacyPolicyDialog.class).get(0).performClick();
        assertTrue(ShadowDialog.getLatestDialog() != eula && ShadowDialog.getLatestDialog().isShowing());
        eula.dismiss();
        ShadowDialog.getLatestDialog().dismiss();
        all(root, OssLicenseListPreference.class).get(0).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertNotNull(activity.getSupportFragmentManager().findFragmentByTag(DIALOG_TAG));
    }

    @Test
    public void myCollectionAndSentenceCategoriesOpenFromTheDictionarySection() {
        AtokControlPanel activity = start();
        assertEquals(MycolleUtility.class.getName(), startedBy(activity, R.string.mycolle_list_label));
        assertEquals(CategoryList.class.getName(), startedBy(activity, R.string.ffs_list_label));
    }

    /** Clicks the section entry with this title: the screen it starts, as the manifest resolves it. */
    private String startedBy(AtokControlPanel activity, int titleRes) {
        // Only the root's direct groups are scanned, since all stops at a matching group; every
        // entry with the title is clicked.
        for (PreferenceGroup section : all(top(activity).getPreferenceScreen(), PreferenceGroup.class)) {
            for (int i = 0; i < section.getPreferenceCount(); i++) {
                if (context.getString(titleRes).contentEquals(section.getPreference(i).getTitle())) {
                    section.getPreference(i).performClick();
                }
            }
        }
        Intent started = shadowOf(activity).getNextStartedActivity();
        // The started intent must resolve through the manifest, so the returned class name is one
        // the app declares.
        assertNotNull(context.getPackageManager().resolveActivity(started, 0));
        return started.getComponent().getClassName();
    }

    @Test
    public void resetLearningReopensTheEngineAndReportsDone() {
        AtokControlPanel activity = start();
        // The second reset entry, titled "reset learning".
        ClearSettingDialog resetLearning = all(top(activity).getPreferenceScreen(), ClearSettingDialog.class).get(1);
        // Confirming shows the done toast, and the panel stays open, unlike the settings reset,
        // which finishes it.
        confirmDialog(activity, resetLearning, -1);
        assertEquals(context.getString(R.string.message_done_reset_learn), ShadowToast.getTextOfLatestToast());
        assertFalse(activity.isFinishing());
    }
}
