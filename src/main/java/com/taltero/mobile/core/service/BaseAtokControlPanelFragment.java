/*
 * Drives the keyboard settings screens built from one XML resource; the root key picks which
 * sub-screen is inflated, and a null key means the top screen. onCreatePreferences inflates the
 * chosen screen and applies setup specific to it. onResume re-reads stored booleans and refreshes
 * custom dialog preferences, and onPause saves the input method's settings and closes the
 * dictionary download dialog. On the floating keyboard screen, onPreferenceChange keeps the
 * transparency entry enabled while either the port or land floating option is on, and it adjusts
 * keyboard margins. onDisplayPreferenceDialog maps custom dialog preferences to their dialog
 * fragments, all under the support library's dialog tag so that only one shows at a time.
 */
package com.taltero.mobile.core.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v7.preference.CheckBoxPreference;
import android.support.v7.preference.EditTextPreference;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.preference.PreferenceScreen;

import com.taltero.mobile.core.prefs.PreferenceDefaults;
import com.taltero.mobile.core.common.CommonUtils;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.common.OssLicenseListFragment;
import com.taltero.mobile.core.dldic.DownloadDictionaryDialogFragment;
import com.taltero.mobile.core.fragment.BasePreferenceFragmentCompat;
import com.taltero.mobile.core.setting.AutoCursorSpeedDialog;
import com.taltero.mobile.core.setting.AutoCursorSpeedDialogFragment;
import com.taltero.mobile.core.setting.BsFlickDialog;
import com.taltero.mobile.core.setting.BsFlickDialogFragment;
import com.taltero.mobile.core.setting.ClearSettingDialog;
import com.taltero.mobile.core.setting.ClearSettingDialogFragment;
import com.taltero.mobile.core.setting.FlickSensitivityDialog;
import com.taltero.mobile.core.setting.FlickSensitivityDialogFragment;
import com.taltero.mobile.core.setting.GestureShowTimeDialog;
import com.taltero.mobile.core.setting.GestureShowTimeDialogFragment;
import com.taltero.mobile.core.setting.JBCursorPreference;
import com.taltero.mobile.core.setting.KbdTransparencyDialog;
import com.taltero.mobile.core.setting.KbdTransparencyDialogFragment;
import com.taltero.mobile.core.setting.KeyTopColorDialog;
import com.taltero.mobile.core.setting.KeyTopColorDialogFragment;
import com.taltero.mobile.core.setting.OssLicenseListPreference;
import com.taltero.mobile.core.setting.TenkeyInputChooserDialog;
import com.taltero.mobile.core.setting.VibrationTimeDialog;
import com.taltero.mobile.core.setting.VibrationTimeDialogFragment;
import com.justsystems.atokmobile.pv.service.R;

public class BaseAtokControlPanelFragment extends BasePreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback {

    /**
     * These three stay null except on the floating keyboard screen, where onCreatePreferences
     * looks them up; onPreferenceChange and updateTransparentPref both check for null before using
     * them.
     */
    private Preference portPreference;
    private Preference landPreference;
    private Preference transparentPreference;

    /**
     * Holds the key this instance was created with; isRootKey compares against it to pick the
     * setup for each screen.
     */
    private String rootKey;

    /**
     * 今表示しているのがトップ画面なのか、各画面なのかを判断するためのメソッド
     * <p>
     * 引数を明示的に null とするとトップ画面、と判断することにしている
     * （他、例えば ""（空文字）などはトップ画面扱いとはならない）
     * @param value 指定したいキー
     * @return 指定されたキーと現状のキーが同じか
     */
    protected boolean isRootKey(String value) {
        // When rootKey is null, only a null argument matches; when rootKey is non-null, only an
        // equal string matches, and null never does.
        return (this.rootKey == null && value == null)
                || (this.rootKey != null && this.rootKey.equals(value));
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.rootKey = rootKey;
        // Called before setPreferencesFromResource, so its work is done before the screen is
        // inflated.
        PreferenceDefaults.init(getActivity());
        setPreferencesFromResource(R.xml.atok_pref, this.rootKey);

        Resources res = getResources();

        if (isRootKey(null)) {
            // The reset entry is given the host activity, which must therefore be a
            // BaseAtokControlPanel, or the cast throws.
            Preference pref = findPreference(res.getString(R.string.setting_key_reset_settings));
            if (pref instanceof ClearSettingDialog) {
                ((ClearSettingDialog) pref).setControlPanel((BaseAtokControlPanel) getActivity());
            }
            setVersionSummary();
        } else if (isRootKey(res.getString(R.string.setting_key_design))) {
            Preference prefScreen = findPreference(res.getString(R.string.setting_floating_kbd));
            if (prefScreen instanceof PreferenceScreen) {
                // On tablets the floating keyboard entry is disabled; on other devices its enabled
                // state comes from the XML.
                if (CommonUtils.isTablet()) {
                    prefScreen.setEnabled(false);
                }
            }
        } else if (isRootKey(res.getString(R.string.setting_key_kbd_common))) {
            Preference pref;
            pref = findPreference(res.getString(R.string.pref_not_update_composing));
            if (pref instanceof JBCursorPreference) {
                // This only ever enables the entry; on devices without composing-update support it
                // keeps whatever state the XML gives it.
                if (CommonUtils.isComposingUpdateSupported()) {
                    pref.setEnabled(true);
                }
            }
            pref = findPreference(res.getString(R.string.pref_use_emoji_always));
            if (pref instanceof CheckBoxPreference) {
                // The entry is disabled when CommonUtils.isEmojiSupported is true; otherwise the
                // XML state stands.
                if (CommonUtils.isEmojiSupported()) {
                    pref.setEnabled(false);
                }
            }
        } else if (isRootKey(res.getString(R.string.setting_floating_kbd))) {
            // Both option listeners point at this fragment; these lookups assume all three keys
            // exist on the floating screen.
            portPreference = findPreference(res.getString(R.string.pref_sip_floating_kbd_port));
            portPreference.setOnPreferenceChangeListener(this);
            landPreference = findPreference(res.getString(R.string.pref_sip_floating_kbd_land));
            landPreference.setOnPreferenceChangeListener(this);
            transparentPreference = findPreference(res.getString(R.string.pref_sip_transparent_kbd));

            String key = landPreference.getKey();
            // Sets the initial transparency state: the entry is enabled if either stored value is
            // true, and a missing value counts as false.
            boolean land = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean(key, false);
            key = portPreference.getKey();
            boolean port = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean(key, false);
            updateTransparentPref(port || land);
        }

        // 辞書のダウンロード
        {
            // This block runs on every screen, but only the screen holding the download entry
            // finds it. A tap shows the confirmation dialog under the tag that onPause looks for,
            // or opens the settings directly when no confirmation is needed.
            PreferenceScreen prefScreen = (PreferenceScreen) findPreference(res.getString(R.string.setting_key_dldic_settings));
            if (prefScreen != null) {
                prefScreen.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
                    @Override
                    public boolean onPreferenceClick(Preference preference) {
                        if (DownloadDictionaryDialogFragment.shouldShowConfirm(getContext())) {
                            DownloadDictionaryDialogFragment.newInstance()
                                .show(getActivity().getSupportFragmentManager(), "DownloadDictionaryDialogFragment");
                        } else {
                            DownloadDictionaryDialogFragment.showSettings(getActivity());
                        }
                        return true;
                    }
                });
            }
        }
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        // Sets the activity title from the inflated screen, so each sub-screen shows its own
        // title.
        CharSequence title = getPreferenceScreen().getTitle();
        getActivity().setTitle(title);
        super.onActivityCreated(savedInstanceState);

        FragmentManager manager = getFragmentManager();
        String DIALOG_FRAGMENT_TAG = "android.support.v7.preference.PreferenceFragment.DIALOG";
        // Closes any preference dialog still held under the library's tag, such as one the
        // FragmentManager restored when the activity was recreated.
        Fragment f = manager.findFragmentByTag(DIALOG_FRAGMENT_TAG);
        if (f instanceof DialogFragment) {
            ((DialogFragment) f).dismiss();
        }
    }

    @Override
    public void onResume() {
        // 動的に表示方法の変る設定を更新
        initBooleanPref(R.string.pref_sip_adjuster, CommonUtils.isAdjusterDefault());
        initBooleanPref(R.string.pref_sip_auto_fullscreen_land, false);
        initBooleanPref(R.string.pref_kbd_qwerty_direct_alpha, false);
        initBooleanPref(R.string.pref_learning, true);
        // initBooleanPref calls callChangeListener, so on the floating screen this re-runs
        // onPreferenceChange and KeyboardSettings.forceMargins on every resume.
        initBooleanPref(R.string.pref_sip_floating_kbd_port, false);
        initBooleanPref(R.string.pref_sip_floating_kbd_land, false);
        initBooleanPref(R.string.pref_auto_space, false);

        // The custom dialog entries redraw their summaries here, since the values may have changed
        // while the screen was hidden.
        initTransparencyPref();
        initKeyTopColorPref();

        initTenkeyInputPref();

        super.onResume();
    }

    @Override
    public void onPause() {
        super.onPause();

        // getInstance may return null when the input method is not running, and settings are saved
        // only when an instance exists.
        BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
        if (service != null) {
            Logger.logDebug(this, "save");
            service.saveSettings();
        }

        // 辞書ダウンロードのダイアログが表示中なら閉じる
        Fragment fragment = getActivity().getSupportFragmentManager().findFragmentByTag("DownloadDictionaryDialogFragment");
        // Leaving the screen closes the download dialog opened by the click handler in
        // onCreatePreferences.
        if (fragment instanceof DownloadDictionaryDialogFragment) {
            ((DownloadDictionaryDialogFragment) fragment).dismiss();
        }
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Off the floating screen the fields are null, so the change is accepted without further
        // work.
        if (portPreference == null || landPreference == null) {
            return true;
        }
        if (portPreference == preference) {
            String key = landPreference.getKey();
            // The other option's stored value also keeps the transparency entry on. Turning port
            // on always enables it. Turning port off while land is stored true leaves it enabled,
            // and with land false it disables it.
            updateTransparentPref((Boolean) newValue
                    || PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean(key, false));

            // フローティングをセットする
            if ((Boolean) newValue) {
                // forceMargins and resetMargins receive true for the port option and false for the
                // land option.
                KeyboardSettings.forceMargins(getActivity(), true);
            } else {
                KeyboardSettings.resetMargins(getActivity(), true);
            }
        } else if (landPreference == preference) {
            String key = portPreference.getKey();
            updateTransparentPref((Boolean) newValue
                    || PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean(key, false));

            if ((Boolean) newValue) {
                KeyboardSettings.forceMargins(getActivity(), false);
            } else {
                KeyboardSettings.resetMargins(getActivity(), false);
            }
        }

        // Always returns true, so the new value is always stored.
        return true;
    }

    private void initBooleanPref(int resId, boolean defaultValue) {
        Resources res = getResources();
        String key = res.getString(resId);
        Preference pref = findPreference(key);
        if (pref instanceof CheckBoxPreference) {
            boolean value = PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean(key, defaultValue);
            // callChangeListener returns true when no listener is set, so setChecked then runs
            // unconditionally; on the floating screen the call goes through onPreferenceChange.
            if (pref.callChangeListener(value)) {
                ((CheckBoxPreference) pref).setChecked(value);
            }
        }
    }

    private void initTransparencyPref() {
        Resources res = getResources();
        String key = res.getString(R.string.pref_sip_transparency);
        Preference pref = findPreference(key);
        if (pref instanceof KbdTransparencyDialog) {
            ((KbdTransparencyDialog)pref).refresh();
        }
    }

    private void initKeyTopColorPref() {
        Resources res = getResources();
        String key = res.getString(R.string.setting_key_key_top_color);
        Preference pref = findPreference(key);
        if (pref instanceof KeyTopColorDialog) {
            ((KeyTopColorDialog)pref).refresh(true);
        }
    }

    protected void initTenkeyInputPref() {
        Resources res = getResources();
        String key = res.getString(R.string.pref_kbd_tenkey_input);
        Preference pref = findPreference(key);
        if (pref instanceof TenkeyInputChooserDialog) {
            ((TenkeyInputChooserDialog)pref).refresh();
        }
    }

    private void updateTransparentPref(boolean update) {
        // Writes only when the state actually differs; on screens where the field is null, the
        // method does nothing.
        if (transparentPreference != null && update != transparentPreference.isEnabled()) {
            transparentPreference.setEnabled(update);
        }
    }

    private void setVersionSummary() {
        Preference pref = findPreference(getResources().getString(R.string.setting_key_atok_version));

        final String COPYRIGHT_HEADER = getString(R.string.ime_copyright_header);
        String versionName = "";
        try {
            PackageManager packageManager = getActivity().getPackageManager();
            String packageName = getActivity().getPackageName();
            PackageInfo packageInfo = packageManager.getPackageInfo(packageName, PackageManager.GET_META_DATA);
            versionName += COPYRIGHT_HEADER + packageInfo.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName += COPYRIGHT_HEADER;
        }

        final String COPYRIGHT = getString(R.string.ime_copyright);
        // This is only reached on the top screen, which must contain the version entry, or the
        // call throws.
        pref.setSummary(versionName + COPYRIGHT);
    }

    @Override
    public Fragment getCallbackFragment() {
        // Makes the preference library send onPreferenceDisplayDialog to this fragment.
        return this;
    }

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller, Preference pref) {
        // Returning true marks the preference as handled. So when super.onDisplayPreferenceDialog
        // consults this callback, only EditTextPreference and ListPreference go on to the
        // library's default dialogs.
        if (pref instanceof EditTextPreference || pref instanceof ListPreference) {
            return false;
        } else {
            return true;
        }
    }

    @Override
    public void onDisplayPreferenceDialog(Preference preference) {
        // check if dialog is already showing
        DialogFragment dialogFragment = null;
        FragmentManager fragmentManager = getFragmentManager();

        String DIALOG_FRAGMENT_TAG = "android.support.v7.preference.PreferenceFragment.DIALOG";
        // An existing dialog under the shared tag blocks a new one, so repeated taps cannot stack
        // two dialogs.
        if (fragmentManager.findFragmentByTag(DIALOG_FRAGMENT_TAG) != null) {
            return;
        }

        if (preference instanceof FlickSensitivityDialog) {
            dialogFragment = FlickSensitivityDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof GestureShowTimeDialog) {
            dialogFragment = GestureShowTimeDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof AutoCursorSpeedDialog) {
            dialogFragment = AutoCursorSpeedDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof VibrationTimeDialog) {
            dialogFragment = VibrationTimeDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof BsFlickDialog) {
            dialogFragment = BsFlickDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof ClearSettingDialog) {
            dialogFragment = ClearSettingDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof KbdTransparencyDialog) {
            dialogFragment = KbdTransparencyDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof KeyTopColorDialog) {
            dialogFragment = KeyTopColorDialogFragment.newInstance(preference.getKey());
        } else if (preference instanceof OssLicenseListPreference) {
            // Shown under the same tag but with no target fragment, and the method returns before
            // the shared show step below.
            new OssLicenseListFragment().show(fragmentManager, DIALOG_FRAGMENT_TAG);
            return;
        }

        if (dialogFragment != null) {
            // Sets this fragment as the target so the dialog can reach back to it through
            // getTargetFragment.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(fragmentManager, DIALOG_FRAGMENT_TAG);
        } else {
            // 上記以外は super に任せる
            super.onDisplayPreferenceDialog(preference);
        }
    }

}
