/*
 * Inflates one subscreen of the settings XML, chosen by the root key given to onCreatePreferences,
 * and runs the setup for that subscreen through isRootKey: the top-level screen, design, common
 * keyboard or floating keyboard. onResume re-reads stored checkbox values and refreshes custom
 * summaries before the superclass resumes. onPause asks any running input method service to
 * refresh its input view. Custom dialog preferences are mapped to their dialog fragments in
 * onDisplayPreferenceDialog under a shared tag, and onActivityCreated dismisses any dialog left
 * under it. The floating portrait and landscape checkboxes both feed onPreferenceChange, which
 * enables the transparency option while either is on and forces or resets keyboard margins.
 */
package com.taltero.mobile.core.service;

import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.os.Bundle;

import androidx.fragment.app.Fragment;
import androidx.preference.CheckBoxPreference;
import androidx.preference.EditTextPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import androidx.preference.PreferenceFragmentCompat;

import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.KeyboardSettings;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.common.OpenSourceLicenseFragment;
import com.taltero.mobile.core.setting.AutoCursorSpeedDialog;
import com.taltero.mobile.core.setting.BsFlickDialog;
import com.taltero.mobile.core.setting.ClearSettingDialog;
import com.taltero.mobile.core.setting.FlickSensitivityDialog;
import com.taltero.mobile.core.setting.GestureShowTimeDialog;
import com.taltero.mobile.core.setting.JBCursorPreference;
import com.taltero.mobile.core.setting.KbdTransparencyDialog;
import com.taltero.mobile.core.setting.KeyTopColorDialog;
import com.taltero.mobile.core.setting.OssLicenseListPreference;
import com.taltero.mobile.core.setting.TenkeyInputChooserDialog;
import com.taltero.mobile.core.setting.VibrationTimeDialog;
import com.justsystems.atokmobile.pv.service.R;

import com.taltero.mobile.core.setting.AutoCursorSpeedDialogFragment;
import com.taltero.mobile.core.setting.BsFlickDialogFragment;
import com.taltero.mobile.core.setting.ClearSettingDialogFragment;
import com.taltero.mobile.core.setting.FlickSensitivityDialogFragment;
import com.taltero.mobile.core.setting.GestureShowTimeDialogFragment;
import com.taltero.mobile.core.setting.KbdTransparencyDialogFragment;
import com.taltero.mobile.core.setting.KeyTopColorDialogFragment;
import com.taltero.mobile.core.setting.VibrationTimeDialogFragment;
import com.taltero.mobile.core.dldic.DownloadDictionaryDialogFragment;
import app.keymap.HardKeyboardUtils;
import com.taltero.mobile.core.fragment.BasePreferenceFragmentCompat;

public abstract class AtokSettingsFragment extends BasePreferenceFragmentCompat implements Preference.OnPreferenceChangeListener, PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback {
	/**
	 * Set only on the floating keyboard subscreen; elsewhere it stays null and
	 * setTransparentKbdEnabled does nothing.
	 */
	private Preference transparentKbdPref;
	/**
	 * Key of the subscreen passed to onCreatePreferences; null means the top-level screen.
	 */
	private String rootKey;
	/**
	 * This and floatingLandPref are set only on the floating keyboard subscreen, and
	 * onPreferenceChange acts only while both are non-null.
	 */
	private Preference floatingPortPref;
	private Preference floatingLandPref;

	/**
	 * Reads the stored boolean from the default SharedPreferences, falling back to defaultValue
	 * when the key is absent. The checkbox is set only if its change listener accepts the value. A
	 * key missing from this subscreen, or one that is not a checkbox, is skipped. For the two
	 * floating keys the listener is this fragment, so a resync also re-runs onPreferenceChange and
	 * reapplies the transparency state and the margins.
	 */
	private void syncCheckBoxPreference(int resId, boolean defaultValue) {
		String key = getResources().getString(resId);
		Preference pref = findPreference(key);
		if (pref instanceof CheckBoxPreference) {
			CheckBoxPreference checkBoxPreference = (CheckBoxPreference) pref;
			boolean value = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean(key, defaultValue);
			if (pref.callChangeListener(value)) {
				checkBoxPreference.setChecked(value);
			}
		}
	}

	private void updateTransparencyPreference() {
		// findPreference returns null on subscreens without this key, and instanceof is false for
		// null, so nothing happens there.
		Preference pref = findPreference(getResources().getString(R.string.pref_sip_transparency));
		if (pref instanceof KbdTransparencyDialog) {
			KbdTransparencyDialog transparencyDialog = (KbdTransparencyDialog) pref;
			transparencyDialog.updateSummary();
		}
	}

	private void updateKeyTopColorPreference() {
		Preference pref = findPreference(getResources().getString(R.string.setting_key_key_top_color));
		if (pref instanceof KeyTopColorDialog) {
			KeyTopColorDialog keyTopColorDialog = (KeyTopColorDialog) pref;
			keyTopColorDialog.refreshSummary(true);
		}
	}

	private void updateVersionSummary() {
		Preference versionPreference = findPreference(getResources().getString(R.string.setting_key_atok_version));
		StringBuilder versionBuilder = new StringBuilder();
		versionBuilder.append(getString(R.string.ime_copyright_header));
		try {
			PackageInfo pi = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), 128);
			versionBuilder.append(pi.versionName);
		} catch (PackageManager.NameNotFoundException e) {
			versionBuilder.append("");
		}
		versionBuilder.append(getString(R.string.ime_copyright));
		versionPreference.setSummary(versionBuilder.toString());
	}

	/**
	 * Does nothing until the floating keyboard subscreen has set the field, or when enabled
	 * already equals isEnabled().
	 */
	private void setTransparentKbdEnabled(boolean enabled) {
		Preference preference = this.transparentKbdPref;
		if (preference == null || enabled == preference.isEnabled()) {
			return;
		}
		this.transparentKbdPref.setEnabled(enabled);
	}

	@Override
	public void onPause() {
		super.onPause();
		// getInstance can be null when no input method service is running, so the refresh is
		// skipped then.
		BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
		if (service != null) {
			Logger.logVerbose(this, "save");
			service.refreshInputView();
		}
		// This tag must match the one used when the dialog is shown from the click listener in onCreatePreferences.
		Fragment f = getActivity().getSupportFragmentManager().findFragmentByTag("DownloadDictionaryDialogFragment");
		if (f instanceof DownloadDictionaryDialogFragment) {
			DownloadDictionaryDialogFragment fragment = (DownloadDictionaryDialogFragment) f;
			fragment.dismiss();
		}
	}

	@Override
	public Fragment getCallbackFragment() {
		// Returning this makes the library look for OnPreferenceDisplayDialogCallback on this
		// fragment, which routes to onPreferenceDisplayDialog below.
		return this;
	}

	@Override
	public void onResume() {
		// The adjuster checkbox takes the debug-log flag as its default; the other six use fixed
		// defaults.
		syncCheckBoxPreference(R.string.pref_sip_adjuster, CompatUtils.isDebugLogEnabled());
		syncCheckBoxPreference(R.string.pref_sip_auto_fullscreen_land, false);
		syncCheckBoxPreference(R.string.pref_kbd_qwerty_direct_alpha, false);
		syncCheckBoxPreference(R.string.pref_learning, true);
		syncCheckBoxPreference(R.string.pref_sip_floating_kbd_port, false);
		syncCheckBoxPreference(R.string.pref_sip_floating_kbd_land, false);
		syncCheckBoxPreference(R.string.pref_auto_space, false);
		updateTransparencyPreference();
		updateKeyTopColorPreference();
		updateTenkeyInputPreference();
		// The summaries and values are refreshed before super.onResume runs.
		super.onResume();
	}

	@Override
	public void onCreatePreferences(Bundle bundle, String rootKey) {
		this.rootKey = rootKey;
		// Hard-key preferences are initialised before inflation.
		HardKeyboardUtils.initHardKeyPreference(getActivity());
		setPreferencesFromResource(R.xml.atok_pref, this.rootKey);
		Resources res = getResources();
		// A null root key means the top-level screen. The cast on the next lines requires the
		// hosting activity to be a BaseAtokControlPanel, because the reset dialog is given it as
		// its control panel.
		if (isRootKey(null)) {
			Preference clearPref = findPreference(res.getString(R.string.setting_key_reset_settings));
			if (clearPref instanceof ClearSettingDialog) {
				ClearSettingDialog clearSettingPref = (ClearSettingDialog) clearPref;
				clearSettingPref.setControlPanel((BaseAtokControlPanel) getActivity());
			}
			updateVersionSummary();
		} else if (isRootKey(res.getString(R.string.setting_key_design))) {
			Preference pref = findPreference(res.getString(R.string.setting_floating_kbd));
			// The entry leading to the floating keyboard subscreen is disabled when the
			// settings-blocked flag is set.
			if ((pref instanceof PreferenceScreen) && CompatUtils.isSettingsBlocked()) {
				pref.setEnabled(false);
			}
		} else if (isRootKey(res.getString(R.string.setting_key_kbd_common))) {
			Preference pref = findPreference(res.getString(R.string.pref_not_update_composing));
			// The JB cursor preference is enabled only for premium users. Otherwise it keeps
			// whatever enabled state the XML gives it.
			if ((pref instanceof JBCursorPreference) && CompatUtils.isPremiumUser()) {
				pref.setEnabled(true);
			}
			Preference pref2 = findPreference(res.getString(R.string.pref_use_emoji_always));
			// The always-use-emoji checkbox is disabled when the keyboard haptics flag is on.
			if ((pref2 instanceof CheckBoxPreference) && CompatUtils.isKeyboardHapticsEnabled()) {
				pref2.setEnabled(false);
			}
		} else if (isRootKey(res.getString(R.string.setting_floating_kbd))) {
			// Both floating checkboxes are looked up without a null check, so this subscreen's XML
			// must contain them.
			this.floatingPortPref = findPreference(res.getString(R.string.pref_sip_floating_kbd_port));
			this.floatingPortPref.setOnPreferenceChangeListener(this);
			this.floatingLandPref = findPreference(res.getString(R.string.pref_sip_floating_kbd_land));
			this.floatingLandPref.setOnPreferenceChangeListener(this);
			this.transparentKbdPref = findPreference(res.getString(R.string.pref_sip_transparent_kbd));
			String keyLand = this.floatingLandPref.getKey();
			boolean land = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean(keyLand, false);
			String keyPort = this.floatingPortPref.getKey();
			boolean port = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean(keyPort, false);
			// The initial state comes from the stored values. For example, portrait false and
			// landscape true gives true, so the transparency option is enabled.
			setTransparentKbdEnabled(port || land);
		}
		// This can run on any subscreen. findPreference gives null where the key is absent, so no
		// listener is attached there.
		PreferenceScreen pref3 = (PreferenceScreen) findPreference(res.getString(R.string.setting_key_dldic_settings));
		if (pref3 != null) {
			pref3.setOnPreferenceClickListener(new Preference.OnPreferenceClickListener() {
				@Override
				public boolean onPreferenceClick(Preference preference) {
					// When a confirmation is needed, the dialog is shown under the tag that
					// onPause looks up; otherwise the download settings open directly. Both paths
					// return true to consume the click.
					if (DownloadDictionaryDialogFragment.shouldShowConfirm(getContext())) {
						DownloadDictionaryDialogFragment.newInstance().show(getActivity().getSupportFragmentManager(), "DownloadDictionaryDialogFragment");
						return true;
					}
					DownloadDictionaryDialogFragment.showSettings(getActivity());
					return true;
				}
			});
		}
	}

    /**
     * Null-safe equality: isRootKey(null) is true only on the top-level screen, and a non-null key
     * matches only the exact subscreen key.
     */
    protected boolean isRootKey(String key) {
        String str = this.rootKey;
        return (str == null && key == null) || (str != null && str.equals(key));
    }

	@Override
	public boolean onPreferenceChange(Preference preference, Object obj) {
		// obj is the new Boolean value. The other orientation's value is read from storage,
		// because the library calls this listener before it persists the changed value.
		if (this.floatingPortPref != null && this.floatingLandPref != null) {
			if (this.floatingPortPref == preference) {
				String keyLand = this.floatingLandPref.getKey();
				boolean land = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean(keyLand, false);
				// Example: portrait is switched on while landscape is stored as false, giving true
				// || false, so transparency is enabled and forceMargins is called with true, the
				// flag used for portrait.
				setTransparentKbdEnabled(((Boolean) obj).booleanValue() || land);
				if (((Boolean) obj).booleanValue()) {
					KeyboardSettings.forceMargins(getActivity(), true);
				} else {
					KeyboardSettings.resetMargins(getActivity(), true);
				}
			} else if (this.floatingLandPref == preference) {
				String keyPort = this.floatingPortPref.getKey();
				boolean port = androidx.preference.PreferenceManager.getDefaultSharedPreferences(getActivity().getApplicationContext()).getBoolean(keyPort, false);
				// Landscape changes pass false to forceMargins and resetMargins, while portrait
				// passes true.
				setTransparentKbdEnabled(((Boolean) obj).booleanValue() || port);
				if (((Boolean) obj).booleanValue()) {
					KeyboardSettings.forceMargins(getActivity(), false);
				} else {
					KeyboardSettings.resetMargins(getActivity(), false);
				}
			}
		}
		// Every change is accepted, so the library persists it, and syncCheckBoxPreference goes on
		// to call setChecked.
		return true;
	}

	protected void updateTenkeyInputPreference() {
		Preference pref = findPreference(getResources().getString(R.string.pref_kbd_tenkey_input));
		if (pref instanceof TenkeyInputChooserDialog) {
			TenkeyInputChooserDialog tenkeyInputDialog = (TenkeyInputChooserDialog) pref;
			// Called from onResume so the chooser shows the currently stored input mode.
			tenkeyInputDialog.refreshValue();
		}
	}

	@Override
	public void onDisplayPreferenceDialog(Preference pref) {
		// Shows at most one dialog: nothing opens while a dialog exists under either tag. All
		// custom dialogs here use the support-library tag, which onActivityCreated checks as well.
		if (getParentFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG") == null
				&& getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG") == null) {
			// Each custom dialog fragment is built from the preference key and gets this fragment
			// as its target.
			if (pref instanceof FlickSensitivityDialog) {
				FlickSensitivityDialogFragment dg = FlickSensitivityDialogFragment.newInstance(pref.getKey());
				dg.setTargetFragment(this, 0);
				dg.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
			} else if (pref instanceof GestureShowTimeDialog) {
				GestureShowTimeDialogFragment dg2 = GestureShowTimeDialogFragment.newInstance(pref.getKey());
				dg2.setTargetFragment(this, 0);
				dg2.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
			} else if (pref instanceof AutoCursorSpeedDialog) {
				AutoCursorSpeedDialogFragment dg3 = AutoCursorSpeedDialogFragment.newInstance(pref.getKey());
				dg3.setTargetFragment(this, 0);
				dg3.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
			} else if (pref instanceof VibrationTimeDialog) {
				VibrationTimeDialogFragment dg4 = VibrationTimeDialogFragment.newInstance(pref.getKey());
				dg4.setTargetFragment(this, 0);
				dg4.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
			} else if (pref instanceof BsFlickDialog) {
				BsFlickDialogFragment dg5 = BsFlickDialogFragment.newInstance(pref.getKey());
				dg5.setTargetFragment(this, 0);
				dg5.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
			} else if (pref instanceof ClearSettingDialog) {
				ClearSettingDialogFragment dg6 = ClearSettingDialogFragment.newInstance(pref.getKey());
				dg6.setTargetFragment(this, 0);
				dg6.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
			} else if (pref instanceof KbdTransparencyDialog) {
				KbdTransparencyDialogFragment dg7 = KbdTransparencyDialogFragment.newInstance(pref.getKey());
				dg7.setTargetFragment(this, 0);
				dg7.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
			} else if (pref instanceof KeyTopColorDialog) {
				KeyTopColorDialogFragment dg8 = KeyTopColorDialogFragment.newInstance(pref.getKey());
				dg8.setTargetFragment(this, 0);
				dg8.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
			} else if (pref instanceof OssLicenseListPreference) {
				// Unlike the other dialogs, this one is shown without setTargetFragment.
				OpenSourceLicenseFragment dg9 = new OpenSourceLicenseFragment();
				dg9.show(getParentFragmentManager(), "android.support.v7.preference.PreferenceFragment.DIALOG");
			} else {
				// For any other preference, the library first asks onPreferenceDisplayDialog,
				// which it finds through getCallbackFragment.
				super.onDisplayPreferenceDialog(pref);
			}
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		// The activity title is taken from the inflated preference screen, so each subscreen shows
		// its own title. This needs onCreatePreferences to have run already.
		CharSequence title = getPreferenceScreen().getTitle();
		getActivity().setTitle(title);
		super.onActivityCreated(savedInstanceState);
		// Dismiss preference dialogs left over from a previous instance
		Fragment fragment = getParentFragmentManager().findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
		if (fragment instanceof androidx.fragment.app.DialogFragment) {
			androidx.fragment.app.DialogFragment dialog = (androidx.fragment.app.DialogFragment) fragment;
			dialog.dismiss();
		}
		// The androidx tag is checked as well, in case a dialog was shown by the library itself.
		Fragment fragment2 = getParentFragmentManager().findFragmentByTag("androidx.preference.PreferenceFragment.DIALOG");
		if (fragment2 instanceof androidx.fragment.app.DialogFragment) {
			androidx.fragment.app.DialogFragment dialog2 = (androidx.fragment.app.DialogFragment) fragment2;
			dialog2.dismiss();
		}
	}

	@Override
	public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat parent, Preference pref) {
		// Returning true tells the library the dialog was handled, so nothing is shown. Only
		// EditTextPreference and ListPreference fall through to the library's built-in dialogs.
		if ((pref instanceof EditTextPreference) || (pref instanceof ListPreference)) {
			return false;
		}
		return true;
	}
}
