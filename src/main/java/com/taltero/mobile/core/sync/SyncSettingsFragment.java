/*
 * Builds the sync settings screen from sync_pref and drives syncing through a bound
 * AtokSyncService. A manual sync and a pending requested sync both check for a null syncService,
 * while the reset calls in the clear and disable dialogs expect the service to be bound already.
 * Two callbacks report back. serviceCallback, registered on connect, shows and hides the shared
 * progress dialog as the service starts and finishes a sync. syncCallback, passed with a manual
 * sync, shows a toast or a result dialog. updateState refreshes enablement and the last sync
 * summary on resume and after results.
 */
package com.taltero.mobile.core.sync;

import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.Preference.OnPreferenceChangeListener;
import androidx.preference.Preference.OnPreferenceClickListener;
import androidx.preference.PreferenceScreen;
import android.text.format.DateUtils;
import android.widget.Toast;

import com.taltero.mobile.core.common.CompatUtils;
import dialog.DialogFactory;
import com.taltero.mobile.core.fragment.BasePreferenceFragmentCompat;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPrefs;
import com.justsystems.atokmobile.pv.service.R;

import java.util.Locale;

/**
 * Sync settings screen with two layouts chosen by CompatUtils.isNewSyncUi(). The new one uses
 * enablePref, lastSyncPref and clearPref, and the legacy one uses enablePrefLegacy and
 * sharedWordsPref. Fields of the unused layout stay null, so every use sits behind the same check.
 */
public class SyncSettingsFragment extends BasePreferenceFragmentCompat {
	private CheckBoxPreference enablePrefLegacy;
	private CheckBoxPreference autoSyncPref;
	private ListPreference intervalPref;
	private PreferenceScreen manualPref;
	private PreferenceScreen enablePref;
	private PreferenceScreen sharedWordsPref;
	private PreferenceScreen clearPref;
	private PreferenceScreen lastSyncPref;
	/**
	 * Created in onCreatePreferences, handed to the service through syncCallback.getHandler, and
	 * set to null in onDestroy.
	 */
	private Handler handler;
	private ProgressDialog progressDialog;
	private Dialog dialog;
	private boolean destroyed;
	private boolean autoSyncWasOn;

	/**
	 * Success and the result matching (2, 2) each show a toast. Any other result reads
	 * getMessageData(0) and shows a dialog only when that message is non-empty. updateState runs
	 * for every result.
	 */
	private SyncCallback syncCallback = new SyncCallback() {

		@Override
		public Handler getHandler() {
			return handler;
		}

		@Override
		public void onSyncResult(SyncError result) {
			if (dialog != null) {
				dialog.dismiss();
				dialog = null;
			}
			if (result.isSuccess()) {
				Toast.makeText(
						getActivity().getApplicationContext(),
						R.string.message_sync_success,
						Toast.LENGTH_LONG
						).show();
			} else if (result.matches(2, 2)) {
				Toast.makeText(
						getActivity().getApplicationContext(),
						R.string.message_sync_already_updated,
						Toast.LENGTH_LONG
						).show();
			} else {
				SyncError.MessageData messageData = result.getMessageData(0);
				if (messageData.message.length() > 0) {
					showResultDialog(messageData);
				}
			}
			updateState();
		}
	};

	/**
	 * Checking the box opens sign-in, and unchecking it asks for confirmation. Returning false
	 * rejects the change, so the box changes only through updateState or the disable dialog's
	 * setChecked.
	 */
	private OnPreferenceChangeListener enableChangeListener = new OnPreferenceChangeListener() {
		@Override
		public boolean onPreferenceChange(Preference preference, Object newValue) {
			if ((Boolean)newValue) {
				Intent intent = new Intent(getActivity(), SyncSignInActivity.class);
				intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
				startActivity(intent);
			} else {
				showDisableDialog();
			}
			return false;
		}
	};

	private OnPreferenceClickListener signInListener = new OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			Intent intent = new Intent(getActivity(), SyncSignInActivity.class);
			intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
			startActivity(intent);
			return false;
		}
	};

	private OnPreferenceClickListener clearListener = new OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			showClearDialog();
			return false;
		}
	};

	private OnPreferenceClickListener manualListener = new OnPreferenceClickListener() {
		@Override
		public boolean onPreferenceClick(Preference preference) {
			// Does nothing until the service binding has connected.
			if (syncService != null) {
				syncService.sync(syncCallback);
			}
			return false;
		}
	};

	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
	    addPreferencesFromResource(R.xml.sync_pref);
		Resources res = getResources();

		// new Handler() binds to the looper of the thread running onCreatePreferences.
		handler = new Handler();

        // Only the fields of the chosen layout are looked up. The others stay null, so later code
        // repeats this check before touching them.
        if (CompatUtils.isNewSyncUi()) {
            enablePref = (PreferenceScreen) findPreference(res.getString(R.string.pref_sync_enable));
            enablePref.setOnPreferenceClickListener(signInListener);

            lastSyncPref = (PreferenceScreen) findPreference(res.getString(R.string.pref_sync_last));

            clearPref = (PreferenceScreen) findPreference(res.getString(R.string.pref_sync_clear));
            clearPref.setOnPreferenceClickListener(clearListener);
        } else {
            enablePrefLegacy = (CheckBoxPreference)findPreference(res.getString(R.string.pref_sync_enable));
            enablePrefLegacy.setOnPreferenceChangeListener(enableChangeListener);

            sharedWordsPref = (PreferenceScreen)findPreference(res.getString(R.string.pref_sync_shared_words));
        }

		manualPref = (PreferenceScreen)findPreference(res.getString(R.string.pref_sync_manual));
		manualPref.setOnPreferenceClickListener(manualListener);

		autoSyncPref = (CheckBoxPreference)findPreference(res.getString(R.string.pref_sync_auto));
		// Starting state, compared with the current state in onPause.
		autoSyncWasOn = autoSyncPref.isChecked();

		intervalPref = (ListPreference)findPreference(res.getString(R.string.pref_sync_interval));
		intervalPref.setOnPreferenceChangeListener(new OnPreferenceChangeListener() {
			public boolean onPreferenceChange(Preference preference, Object newValue) {
				selectInterval((String)newValue);
				return true;
			}
		});
		// The stored interval in seconds, converted to a string for matching in selectInterval.
		selectInterval(String.valueOf(SyncPrefs.getIntervalSeconds()));

        // Binding is asynchronous, so syncService stays null until onServiceConnected runs.
        getActivity().bindService(new Intent(getActivity().getApplicationContext(), AtokSyncService.class),
                connection, Context.BIND_AUTO_CREATE);
	}

	@Override
	public void onResume() {
		super.onResume();
		updateState();
	}

	@Override
	public void onPause() {
		super.onPause();

		// Only a change from on to off is written back to SyncPrefs.
		boolean autoSyncNow = autoSyncPref.isChecked();
		if (autoSyncWasOn && !autoSyncNow) {
			SyncPrefs.setAutoSync(false);
		}
		autoSyncWasOn = autoSyncNow;

		// A sync flagged as requested while the screen was shown is started when the screen is
		// left, if the service is bound.
		if (SyncPrefs.isSyncRequested() && syncService != null) {
			syncService.sync();
		}
	}

    @Override
    public void onDestroy() {
		// Set first so that a service callback arriving during teardown skips UI work.
		destroyed = true;
		getActivity().unbindService(connection);
		if (dialog != null) {
			dialog.dismiss();
			dialog = null;
		}
		if (progressDialog != null) {
			progressDialog.dismiss();
			progressDialog = null;
		}
		handler = null;
		syncCallback = null;

        // Clears only the fields that belong to the layout in use.
        if (CompatUtils.isNewSyncUi()) {
            enablePref = null;
			signInListener = null;
			clearPref = null;
			clearListener = null;
        } else {
			enablePrefLegacy = null;
			enableChangeListener = null;
        }
		super.onDestroy();
    }

	/**
	 * In the legacy layout the checkbox mirrors the sign-in state. The shared words entry is
	 * enabled only when signed in and the count is above zero.
	 */
	private void updateState() {
		int sharedWordsCount = SyncPrefs.getSharedWordsCount();
		boolean signedIn = SyncPrefs.isSignedIn();
		Resources res = getResources();

		if (CompatUtils.isNewSyncUi()) {
			enablePref.setEnabled(!signedIn);

			manualPref.setEnabled(signedIn);
			autoSyncPref.setEnabled(signedIn);
			lastSyncPref.setEnabled(signedIn);
			clearPref.setEnabled(signedIn);
		} else {
			enablePrefLegacy.setChecked(signedIn);
			// %2$,3d groups digits with commas under Locale.US and pads the count to at least
			// three characters. For example, a count of 1234 appends "1,234" and a count of 5
			// appends "  5".
			sharedWordsPref.setSummary(String.format(Locale.US, "%1$s%2$,3d", res.getString(R.string.summary_sync_shared_words), sharedWordsCount));
			sharedWordsPref.setEnabled(sharedWordsCount > 0 && signedIn);
			manualPref.setEnabled(signedIn);
		}

		// The last sync summary goes on lastSyncPref in the new layout and on manualPref in the
		// legacy one. The value -1 means no sync has happened yet.
		long last = SyncPrefs.getLastSyncTime();
		if (last != -1) {
			String time = DateUtils.formatDateTime(getActivity(), last, DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
			if (CompatUtils.isNewSyncUi()) {
				lastSyncPref.setSummary(res.getString(R.string.summary_sync_last_update) + time);
			} else {
				manualPref.setSummary(res.getString(R.string.summary_sync_last_update) + time);
			}
		} else {
			if (CompatUtils.isNewSyncUi()) {
				lastSyncPref.setSummary(res.getString(R.string.summary_sync_last_update) + res.getString(R.string.summary_sync_not_yet));
			} else {
				manualPref.setSummary(res.getString(R.string.summary_sync_last_update) + res.getString(R.string.summary_sync_not_yet));
			}
		}
	}

	/**
	 * Same lookup as the other screen: a match in setting_sync_interval_second selects the
	 * parallel item in setting_sync_interval. With no match index 2 is used, and with duplicates
	 * the last match wins.
	 */
	private void selectInterval(String second) {
		Resources res = getResources();
		String[] seconds = res.getStringArray(R.array.setting_sync_interval_second);
		int selected = 2;	// selected=2 is default
		int length = seconds.length;
		for (int i = 0 ; i < length ; i++) {
			if (seconds[i].equals(second)) {
				selected = i;
			}
		}
		String[] strings = res.getStringArray(R.array.setting_sync_interval);
		intervalPref.setValue(strings[selected]);
	}

	private AtokSyncService syncService;
	/**
	 * Runs for any sync the service starts while the listener is registered, not only manual ones.
	 * Progress appears on start unless the fragment is destroyed, and it closes on finish before
	 * the refresh.
	 */
	private AtokSyncService.SyncListener serviceCallback = new AtokSyncService.SyncListener() {
		@Override
		public void onSyncStarted() {
			if (!destroyed) {
				showProgress();
			}
		}

		@Override
		public void onSyncFinished() {
			if (progressDialog != null) {
				progressDialog.dismiss();
				progressDialog = null;
			}
			if (!destroyed) {
				updateState();
			}
		}
	};

	private void showProgress() {
		if (progressDialog != null) {
			progressDialog.dismiss();
		}
        progressDialog = ProgressDialog.show(
                getActivity(),
                "",
                getString(R.string.dialog_message_synchronizing),
                false,
                false);
    }

	private void showResultDialog(SyncError.MessageData messageData) {
		if (dialog != null) {
			dialog.dismiss();
		}

		dialog = SyncDialogFactory.create(getActivity(), messageData);
		dialog.show();
	}

	/**
	 * On connect the listener is registered, and progress is shown at once if the service is
	 * already running, so a sync in flight when the screen opens still shows a progress dialog.
	 */
	private ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceConnected(ComponentName className, IBinder binder) {
			syncService = ((AtokSyncService.LocalBinder)binder).getService();
			syncService.addListener(serviceCallback);
			if (syncService.isRunning()) {
				showProgress();
			}
		}

		@Override
		public void onServiceDisconnected(ComponentName className) {
			syncService.removeListener(serviceCallback);
			serviceCallback = null;
			syncService = null;
		}
	};


    /**
     * Only the legacy layout uses this dialog, since OK unchecks enablePrefLegacy. OK then calls
     * reset(true), whereas the clear dialog calls reset(false).
     */
    private void showDisableDialog() {
    	DialogFactory.create(getActivity())
    		.setTitle(R.string.setting_sync)
    		.setMessage(R.string.dialog_message_sync_disable)
    		.setPositiveButton(R.string.ok, new OnClickListener() {
    			@Override
    			public void onClick(DialogInterface dialog, int which) {
    				enablePrefLegacy.setChecked(false);
    				syncService.reset(true);
					updateState();
    			}})
    		.setNegativeButton(android.R.string.cancel, null)
    		.show();
    }

    private void showClearDialog() {
    	DialogFactory.create(getActivity())
    	.setTitle(R.string.setting_sync)
    	.setMessage(R.string.dialog_message_sync_clear)
    	.setPositiveButton(R.string.ok, new OnClickListener() {
    		@Override
    		public void onClick(DialogInterface dialog, int which) {
				// Requires a bound service, because syncService is used without a null check.
				syncService.reset(false);
				updateState();
    		}})
    	.setNegativeButton(android.R.string.cancel, null)
    	.show();
    }
}
