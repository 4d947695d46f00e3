/*
 * Lets the user pick contacts and returns the checked names, joined by newlines, to the caller
 * under the extra "replace_key". onCreate either asks for READ_CONTACTS or launches the picker at
 * once. It asks only when CompatUtils.isSuggestionEnabled() is true and the permission is missing,
 * and a granted permission leads back to launchPicker after the user confirms. The picker starts
 * 500 ms later, and its result goes to contactSource.readContacts. The returned list fills the
 * contactNames and selectedFlags arrays behind a multi-choice dialog. Each dialog that ends the
 * flow finishes the activity when it is dismissed.
 */
package com.taltero.mobile.core.common;

import android.Manifest;
import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.Settings;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import com.justsystems.atokmobile.pv.service.R;

import dialog.DialogFactory;

import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

public class ContactPickerActivity extends EdgeToEdgeActivity {

    /**
     * Created in launchPicker and read back in onActivityResult when the pick for request code 0
     * returns.
     */
    private ContactSource contactSource;
    /**
     * Parallel to selectedFlags: both arrays are rebuilt together in showContactChooser with the
     * same length, and index i in one matches index i in the other.
     */
    private String[] contactNames;
    /**
     * The multi-choice dialog writes into this array by index, and buildSelectedText reads it.
     */
    private boolean[] selectedFlags;

    private final Handler handler = new Handler();

    private boolean hasResult = false;

    private void closeActivity() {
        finish();
    }

    /**
     * Joins the checked names in list order with "\n" between them. Example: names [A, B, C] with
     * flags [true, false, true] give "A\nC". With nothing checked, the result is the empty string.
     */
    private String buildSelectedText() {
        StringBuilder sb = new StringBuilder();
        for (int i = 0, length = contactNames.length; i < length; i++) {
            if (selectedFlags[i]) {
                sb.append(contactNames[i]);
                sb.append("\n");
            }
        }
        String text = sb.toString();
        // The loop appends a newline after every selected name, so only the last one has to be
        // removed here.
        if (text.endsWith("\n")) {
            text = text.substring(0, text.length() - 1);
        }
        return text;
    }

    /**
     * The joined text goes back as RESULT_OK even when it is empty, so the caller must handle an
     * empty selection.
     */
    private void returnSelection() {
        Intent intent = new Intent();
        intent.putExtra("replace_key", buildSelectedText());
        setResult(RESULT_OK, intent);
        finish();
    }

    /**
     * Opens the system app-details screen for this package, where the user can grant the
     * permission by hand after choosing not to be asked again.
     */
    private void openAppSettings() {
        Intent intent = new Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS);
        Uri uri = Uri.fromParts("package", getPackageName(), null);
        intent.setData(uri);
        startActivity(intent);
    }

    private void launchPicker() {
        contactSource = new AndroidContactSource();
        // The timer thread is a daemon, and it only posts to handler. That handler was created
        // with the activity on the main thread, so startActivityForResult and any error dialog run
        // on the main thread.
        Timer timer = new Timer(true);
        timer.schedule(new TimerTask() {
            @Override
            public void run() {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        try {
                            // If no app handles the pick intent, a message dialog explains this
                            // and finishes the activity when dismissed.
                            final Intent intent = contactSource.createPickIntent();
                            startActivityForResult(intent, 0);
                        } catch (ActivityNotFoundException e) {
                            showMessageDialog(R.string.contackpicker_err_not_found);
                        }
                    }
                });
            }}, 500L);
    }

    private void askForPermission() {
        // When the system says a rationale should be shown, a non-cancelable explanation comes
        // first, and its OK button sends the request; otherwise the request goes out directly.
        // Either way, the answer arrives in onRequestPermissionsResult with request code 1.
        if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
            DialogFactory.create(this)
                    .setTitle(R.string.application_name)
                    .setMessage(R.string.contackpicker_permission_confirm)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            requestReadContactsPermission(ContactPickerActivity.this);
                        }
                    })
                    .setCancelable(false)
                    .show();
        } else {
            requestReadContactsPermission(this);
        }
    }

    private void requestReadContactsPermission(Activity activity) {
        ActivityCompat.requestPermissions(activity, new String[] { android.Manifest.permission.READ_CONTACTS }, 1);
    }

    private void showContactChooser(List<String> contacts) {
        final int length = contacts.size();
        contactNames = new String[length];
        selectedFlags = new boolean[length];
        // All entries start unchecked, so a fresh result never carries over an earlier selection.
        for (int i = 0; i < length; i++) {
            contactNames[i] = contacts.get(i);
            selectedFlags[i] = false;
        }

        // OK returns the selection and Cancel finishes. The dismiss listener is attached to the
        // dialog returned by show(), so back, an outside touch or either button also ends in
        // finish().
        DialogFactory.create(this)
                .setTitle(R.string.contackpicker_title)
                .setMultiChoiceItems(contactNames, selectedFlags, new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int index, boolean enable) {
                        // Keeps selectedFlags in step with each toggle, so buildSelectedText sees
                        // the final state when OK is pressed.
                        selectedFlags[index] = enable;
                    }
                })
                .setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        returnSelection();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick( DialogInterface dialog, int which ) {
                        closeActivity();
                    }
                })
                .show()
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                });
    }

    /**
     * Single-button dialog whose dismissal finishes the activity; it is used when the flow cannot
     * continue.
     */
    private void showMessageDialog(int messageResId) {
        DialogFactory.create(this)
                .setTitle(R.string.application_name)
                .setMessage(messageResId)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        finish();
                    }
                })
                .show();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the picker's request code 0 is handled. A pick that is not RESULT_OK finishes
        // without calling setResult, so the caller receives RESULT_CANCELED.
        switch (requestCode) {
        case 0:
            if (resultCode != RESULT_OK) {
                finish();
            } else {
                hasResult  = true;
                List<String> contacts = contactSource.readContacts(this, data);
                showContactChooser(contacts);
            }
            break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.contact_picker);
        // When suggestion is disabled, the picker launches without checking the permission at all.
        if (CompatUtils.isSuggestionEnabled() && ContextCompat.checkSelfPermission( this, Manifest.permission.READ_CONTACTS) != PackageManager.PERMISSION_GRANTED) {
            askForPermission();
        } else {
            launchPicker();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the answer to the request sent with code 1 is handled here.
        if (requestCode != 1) {
            return;
        }

        // Three outcomes follow. If granted, a non-cancelable notice appears, and its OK
        // relaunches the picker. If denied while a rationale may still be shown, an explanation
        // appears and then the activity finishes. If denied with no rationale offered, the user is
        // pointed to app settings, and every dismissal finishes.
        if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Permission granted
            DialogFactory.create(this)
                    .setTitle(R.string.application_name)
                    .setMessage(R.string.contackpicker_permission_allow)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            launchPicker();
                        }
                    })
                    .setCancelable(false)
                    .show();

        } else if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.READ_CONTACTS)) {
            // User denied, but user did not check "never ask again"
            DialogFactory.create(this)
                    .setTitle(R.string.application_name)
                    .setMessage(R.string.contackpicker_permission_disallow)
                    .setPositiveButton(android.R.string.ok, null)
                    .setCancelable(false)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .show();
        } else {
            // User denied, and user checked "never ask again"
            DialogFactory.create(this)
                    .setTitle(R.string.application_name)
                    .setMessage(R.string.contackpicker_permission_neverask)
                    .setPositiveButton(R.string.contackpicker_permission_change, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            openAppSettings();
                        }
                    })
                    .setNegativeButton(R.string.close, null)
                    .setCancelable(false)
                    .setOnDismissListener(new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(DialogInterface dialog) {
                            finish();
                        }
                    })
                    .show();
        }
    }

    @Override
    protected void onRestart() {
        super.onRestart();
    }
}
