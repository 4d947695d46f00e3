/*
 * Builds the sync settings screen from the sync_pref resource and wires each entry to an action.
 * Sign-in opens SyncSignInActivity, the auto sync checkbox schedules or cancels through
 * SyncScheduler, an interval change goes through selectInterval and reschedules, and manual sync
 * starts AtokSyncIntentService with a result callback. KeywordExpressService is bound on creation
 * so that isSyncRunning can also ask that service whether it is busy. One dialog field and one
 * progressDialog field are shared by the progress, result and error paths, and each path dismisses
 * the previous dialog before replacing it. The destroyed flag stops UI work in callbacks that
 * arrive after onDestroy.
 */
package com.taltero.mobile.core.sync;

import android.annotation.TargetApi;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.CheckBoxPreference;
import androidx.preference.ListPreference;
import androidx.preference.Preference;
import androidx.preference.PreferenceScreen;
import android.text.format.DateUtils;
import android.widget.Button;
import android.widget.Toast;

import com.taltero.mobile.core.cloud.CloudConfig;
import com.taltero.mobile.core.cloud.CloudUploader;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.feed.KeywordExpressService;
import com.taltero.mobile.core.fragment.BasePreferenceFragmentCompat;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncPrefs;
import com.justsystems.atokmobile.pv.service.R;

import dialog.DialogFactory;

public class SyncAdvancedPlusSettingsFragment extends BasePreferenceFragmentCompat {
    private CheckBoxPreference autoSyncPref;
    private ListPreference intervalPref;
    private PreferenceScreen lastSyncPref;
    private ProgressDialog progressDialog;
    private Dialog dialog;
    /**
     * Set in onDestroy. It is checked before showing progress and before updateState, because the
     * sync result can arrive after the fragment is gone.
     */
    private boolean destroyed;
    /**
     * Auto sync checkbox state as of creation or the last pause. onPause compares it with the
     * current state to detect a switch from on to off made on this screen.
     */
    private boolean autoSyncWasOn;
    private PreferenceScreen enablePref;
    private PreferenceScreen clearPref;
    private PreferenceScreen manualPref;
    /**
     * Null until the binding made in onCreatePreferences connects, and null again after a
     * disconnect. While it is null, isSyncRunning relies on the running-service check alone.
     */
    private KeywordExpressService expressService;
    private Preference.OnPreferenceClickListener signInListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            Intent intent = new Intent(getActivity(), SyncSignInActivity.class);
            intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
            // Returning false tells the preference that the click was not consumed here, so the
            // default click handling still runs.
            return false;
        }
    };

    private Preference.OnPreferenceClickListener clearListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            showClearDialog();
            return false;
        }
    };



    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        // Binding is asynchronous, so expressService stays null until onServiceConnected runs.
        // BIND_AUTO_CREATE creates the service if it does not already exist.
        getActivity().bindService(new Intent(getActivity(), KeywordExpressService.class), connection, Context.BIND_AUTO_CREATE);
        addPreferencesFromResource(R.xml.sync_pref);
        Resources res = getResources();
        enablePref = (PreferenceScreen)findPreference(res.getString(R.string.pref_sync_enable));
        enablePref.setOnPreferenceClickListener(signInListener);

        manualPref = (PreferenceScreen)findPreference(res.getString(R.string.pref_sync_manual));
        manualPref.setOnPreferenceClickListener(manualListener);

        autoSyncPref = (CheckBoxPreference)findPreference(res.getString(R.string.pref_sync_auto));
        autoSyncPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // newValue is the proposed checked state. Returning true lets the checkbox store
                // it, so the schedule and the stored preference agree.
                if ((Boolean) newValue) {
                    SyncScheduler.scheduleNextSync(getActivity());
                } else {
                    SyncScheduler.cancelSync(getActivity());
                }
                return true;
            }
        });
        // Records the starting state so that onPause can detect a switch from on to off.
        autoSyncWasOn = autoSyncPref.isChecked();

        intervalPref = (ListPreference)findPreference(res.getString(R.string.pref_sync_interval));
        intervalPref.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                // selectInterval maps the proposed seconds value through the resource arrays
                // before rescheduling. Returning true also lets the preference accept newValue.
                selectInterval((String)newValue);
                SyncScheduler.scheduleNextSync(getActivity());
                return true;
            }
        });

            lastSyncPref = (PreferenceScreen) findPreference(res.getString(R.string.pref_sync_last));

            clearPref = (PreferenceScreen)findPreference(res.getString(R.string.pref_sync_clear));
            clearPref.setOnPreferenceClickListener(clearListener);

        // The stored interval is converted to a string so it can be compared with the entries of
        // setting_sync_interval_second.
        selectInterval(String.valueOf(SyncPrefs.getSyncInterval()));
    }

    @Override
    public void onResume() {
        super.onResume();
        updateState();
    }

    @Override
    public void onPause() {
        super.onPause();

        // Only a change from on to off is written to SyncPrefs here. Turning auto sync on is
        // handled in the change listener, which schedules the next sync.
        boolean autoSyncNow = autoSyncPref.isChecked();
        if (autoSyncWasOn && !autoSyncNow) {
            SyncPrefs.disableAutoSync();
        }
        autoSyncWasOn = autoSyncNow;
    }

    @Override
    public void onDestroy() {
        // Set before the dialogs are dismissed, so a sync callback arriving later skips showing
        // progress and refreshing entries.
        destroyed = true;
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // After this point signInListener and clearListener are null, so nothing may use them past
        // onDestroy.
        enablePref = null;
        signInListener = null;
        clearPref = null;
        clearListener = null;

        super.onDestroy();

        // The fragment is still attached after super.onDestroy, so getActivity() still returns the
        // host here. Setting connection to null means a second call would not unbind again.
        if (connection!= null) {
            getActivity().unbindService(connection);
            connection = null;
        }

    }

    /**
     * Enables the sign-in entry only when signed out, and enables the sync actions only when
     * signed in. A last sync date of -1 means no sync yet and shows the not-yet text. Any other
     * value is formatted with date, time and year in 24-hour form and appended to the label.
     */
    private void updateState() {
        boolean signedIn = SyncPrefs.hasAccount();
        Resources res = getResources();

            enablePref.setEnabled(!signedIn);
            manualPref.setEnabled(signedIn);
            autoSyncPref.setEnabled(signedIn);
            lastSyncPref.setEnabled(signedIn);
            clearPref.setEnabled(signedIn);

        long last = SyncPrefs.getLastSyncDate();
        if (last != -1) {
            String time = DateUtils.formatDateTime(getActivity(), last, DateUtils.FORMAT_24HOUR | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR);
            lastSyncPref.setSummary(res.getString(R.string.summary_sync_last_update) + time);
        } else {
            lastSyncPref.setSummary(res.getString(R.string.summary_sync_last_update) + res.getString(R.string.summary_sync_not_yet));
        }
    }

    /**
     * Finds second in setting_sync_interval_second and sets the preference to the item at the same
     * index of setting_sync_interval, so the two arrays are read in parallel. With no match index
     * 2 is used, which requires at least three items. The loop does not stop at the first match,
     * so a duplicate value resolves to its last position. For example, seconds {"60","300","900"}
     * with second "300" selects 1, while second "5" falls back to 2.
     */
    private void selectInterval(String second) {
        Resources res = getResources();
        String[] seconds = res.getStringArray(R.array.setting_sync_interval_second);
        int selected = 2;   // selected=2 is default
        int length = seconds.length;
        for (int i = 0 ; i < length ; i++) {
            if (seconds[i].equals(second)) {
                selected = i;
            }
        }

        String[] strings = res.getStringArray(R.array.setting_sync_interval);
        intervalPref.setValue(strings[selected]);
    }


    /**
     * Dismisses any earlier progress dialog so that only one is held. The two false arguments make
     * the dialog neither indeterminate nor cancelable by the user, so it stays until code
     * dismisses it.
     */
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

    /**
     * Replaces any held dialog with one built by SyncErrorDisplay from the message data.
     */
    private void showResultDialog(SyncError.MessageData messageData) {
        if (dialog != null) {
            dialog.dismiss();
        }
        dialog = SyncErrorDisplay.createErrorDialog(getActivity(), messageData);
        dialog.show();
    }

    /**
     * messageData is final so the button listener can read it. The positive button opens
     * messageData.url with ACTION_VIEW, and the negative button only closes the dialog.
     */
    private void showErrorDialog(final SyncError.MessageData messageData) {
        if (dialog != null) {
            dialog.dismiss();
        }

        dialog = DialogFactory.create(getActivity())
                .setTitle(R.string.dialog_title_sync)
                .setMessage(messageData.message)
                .setPositiveButton(R.string.button_open_play_store, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        Intent intent = new Intent(android.content.Intent.ACTION_VIEW,
                                Uri.parse(messageData.url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        startActivity(intent);
                    }})
                .setNegativeButton(android.R.string.cancel, null)
                .create();
        // setAllCaps on a Button needs API 14, hence the version check. The button only exists
        // after the dialog is shown, which is why the change is made in an OnShowListener.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
            dialog.setOnShowListener(new Dialog.OnShowListener() {
                @Override
                @TargetApi(Build.VERSION_CODES.ICE_CREAM_SANDWICH)
                public void onShow(DialogInterface dialog) {
                    // The instanceof check keeps the cast from failing if DialogFactory returns a
                    // different dialog type.
                    if (dialog instanceof AlertDialog) {
                        Button positive = ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_POSITIVE);
                        if (positive != null) {
                            positive.setAllCaps(false);
                        }
                    }
                }
            });
        }
        dialog.show();
    }

    /**
     * On OK, calls SyncScheduler.resetSync with false and refreshes the entries. It then uploads
     * through CloudUploader when CloudConfig.isEnabled(false) holds.
     */
    private void showClearDialog() {
        DialogFactory.create(getActivity())
                .setTitle(R.string.setting_sync)
                .setMessage(R.string.dialog_message_sync_clear)
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        SyncScheduler.resetSync(getActivity(), false);
                        updateState();
                        if (CloudConfig.isEnabled(false)) {
                            CloudUploader cloudUploader = new CloudUploader();
                            cloudUploader.upload(null, getActivity());
                        }
                    }
                })
                .setNegativeButton(android.R.string.cancel, null)
                .show();
    }


    /**
     * The binder is cast to KeywordExpressService.LocalBinder, so the bound service must return
     * that type. Clearing expressService on disconnect makes isSyncRunning stop asking it.
     */
    private ServiceConnection connection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName className,
                                       IBinder service) {
            KeywordExpressService.LocalBinder binder = (KeywordExpressService.LocalBinder) service;
            expressService = binder.getService();
        }

        @Override
        public void onServiceDisconnected(ComponentName arg0) {
            expressService = null;
        }
    };

    private Preference.OnPreferenceClickListener manualListener = new Preference.OnPreferenceClickListener() {
        @Override
        public boolean onPreferenceClick(Preference preference) {
            // While a sync is already running, only an informational dialog appears and no new
            // sync is started.
            if (isSyncRunning()) {
                DialogFactory.create(getActivity())
                        .setTitle(R.string.setting_sync_title)
                        .setMessage(R.string.message_cloud_executing_in_background)
                        .setPositiveButton(R.string.close, null)
                        .show();
            } else {
               if (!destroyed) {
                    showProgress();
               }
                // A new receiver and callback are created for each manual request. The final false
                // argument is passed to AtokSyncIntentService.start unchanged.
                AtokSyncIntentService.start(getActivity(), new AtokSyncIntentService.SyncResultReceiver(new Handler(),
                        new AtokSyncIntentService.SyncResultReceiver.ResultCallback() {
                            @Override
                            public void onResult(AtokSyncIntentService.SyncResult result, SyncError.MessageData messageData) {
                                // The result can arrive after the fragment has detached. Then
                                // getActivity() returns null, and every step below needs the
                                // activity.
                                if (getActivity() == null) {
                                    return;
                                }
                                if (dialog != null) {
                                    dialog.dismiss();
                                    dialog = null;
                                }
                                switch (result) {
                                    case SUCCESS:
                                        Toast.makeText(getActivity().getApplicationContext(), R.string.message_sync_success, Toast.LENGTH_LONG).show();
                                        break;
                                    case ALREADY_UPDATE:
                                        Toast.makeText(getActivity().getApplicationContext(), R.string.message_sync_already_updated, Toast.LENGTH_LONG).show();
                                        break;
                                    default:
                                        // A failure shows a dialog only when messageData has a
                                        // non-empty message. A message whose text equals the
                                        // localized unknown-data-format string gets the dialog
                                        // with the store button, and any other message gets the
                                        // plain result dialog.
                                        if (messageData != null && messageData.message != null && messageData.message.length() > 0) {
                                            if (messageData.message.equals(getActivity().getString(R.string.message_sync_ap_unknown_data_format))) {
                                                showErrorDialog(messageData);
                                            } else {
                                                showResultDialog(messageData);
                                            }
                                        }
                                        break;
                                }
                                // The progress dialog is closed for every result, including a
                                // failure that shows no dialog.
                                if (progressDialog != null) {
                                    progressDialog.dismiss();
                                    progressDialog = null;
                                }
                                if (!destroyed) {
                                    updateState();
                                }
                            }
                        }), false);
            }
            return false;
        }
    };

    /**
     * True when AtokSyncIntentService is found running under its canonical class name, or when the
     * bound service reports busy. Before the binding connects, only the first check can return
     * true.
     */
    private boolean isSyncRunning() {
        return CompatUtils.isServiceRunning(getActivity(), AtokSyncIntentService.class.getCanonicalName())
                || (expressService != null && expressService.isBusy());

    }

}
