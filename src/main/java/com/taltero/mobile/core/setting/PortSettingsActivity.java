/*
 * Exports the settings to an .atcf file or a transfer .atpcf file, and imports them back. Below
 * API 29 it uses the FileChooser activity; from API 29 it uses the system document picker.
 * launchFileChooser starts a picker with a request code. onActivityResult then checks the chosen
 * name, stores fileUri and fileName, and either exports through startExportSettings or imports
 * through resolvePortingResult, showing the resulting dialog id with showDialog.
 * DialogButtonListener carries the flow on after an overwrite or restart dialog. Preference
 * screens are shown as PortSettingsFragment instances in content_frame, and the toolbar title
 * follows the visible screen.
 */
package com.taltero.mobile.core.setting;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.media.MediaScannerConnection;
import android.net.Uri;
import android.os.Bundle;
import android.provider.DocumentsContract;
import android.provider.OpenableColumns;

import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentTransaction;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;

import config.AppBridge;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.Logger;
import com.taltero.mobile.core.io.FileChooser;
import com.justsystems.atokmobile.pv.service.R;

import dialog.DialogFactory;
import documents.UriResolver;
import fileutil.FileUriHelper;
import porting.PortingManager;

import java.io.File;
import java.io.IOException;

public final class PortSettingsActivity extends AbsPortSettingsActivity
        implements PreferenceFragmentCompat.OnPreferenceStartScreenCallback {
    /**
     * Indexes the exported file with the media scanner below API 29. A new connection is made on
     * each export and connected only after the export succeeds.
     */
    private MediaScannerConnection mediaScannerConnection;
    /**
     * True from API 29, where import and export go through the document picker and no media scan
     * is done. It is set in onCreate and read by the picker and result paths, so those must run
     * after onCreate.
     */
    private Boolean useAppStorage;

    /**
     * Carries on the flow after a dialog built by onCreateDialog. Dialogs 1 and 6 overwrite the
     * existing file by exporting, and dialog 4 leads to a restart through the control panel.
     */
    private final class DialogButtonListener implements DialogInterface.OnClickListener {
        private final int dialogId;
        DialogButtonListener(int dialogId) {
            this.dialogId = dialogId;
        }
        public void onClick(DialogInterface dialog, int which) {
            // Stays 0 on the negative button or an id with no action, so no follow-up dialog is
            // shown.
            int resultDialog = 0;
            // Every button other than the negative one counts as confirming.
            if(which != DialogInterface.BUTTON_NEGATIVE) {
                switch (dialogId) {
                    // Overwrite of an existing .atcf file confirmed
                    case 1:
                        resultDialog = PortSettingsActivity.this.startExportSettings(false);
                        break;

                    // Restart requested
                    case 4:
                        resultDialog = 4;
                        break;

                    // Overwrite of an existing .atpcf file confirmed
                    case 6:
                        resultDialog = PortSettingsActivity.this.startExportSettings(true);
                        break;
                    default:
                }
            }
            // The current dialog is closed before the next one from startExportSettings (3, 5 or
            // 2) is shown.
            dialog.dismiss();
            if (resultDialog != 0) {
                PortSettingsActivity.this.showDialog(resultDialog);
            }

            // Dialog 4 has also been shown above; the control panel is then started with the
            // reboot extra and this activity is finished.
            if (resultDialog == 4) {
                Intent intent = new Intent(getApplicationContext(), AppBridge.controlPanelClass);
                // CLEAR_TOP removes activities above an existing control panel instance in its
                // task.
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("atcf", "reboot");
                PortSettingsActivity.this.startActivity(intent);
                finish();
            }
        }
    }
    /**
     * Compares the text after the last dot with extection, and also accepts it followed by a space
     * and a bracketed copy number. For "atok_settings.atcf (1)" the text is "atcf (1)"; its last
     * "(" is at index 5, so substring(0, 4) gives "atcf" and matches. A name with no dot is
     * compared whole, since lastIndexOf returns -1 and substring(0) keeps everything.
     */
    private boolean hasExtension(String fullPath, String extection) {
        boolean result = false;
        String fileType = fullPath.substring(fullPath.lastIndexOf(".")+1);
         if(fileType.equals(extection)){
             result = true;
         } else if (fileType.contains("(") && fileType.endsWith(")")){
            // Also accepts an extension followed by a copy number, such as "atcf (1)"
            String temp = fileType.substring(0, fileType.lastIndexOf("(") - 1);
            if(temp.equals(extection)){
                result = true;
            }
        }
        return result;
    }
    /**
     * Deletes the document at fileUri only when the provider reports a size of 0, so a refused
     * export leaves no empty document behind. A document with content is kept, and a failed delete
     * is only printed.
     */
    private void deleteEmptyDocument() {
        Cursor cursor = this.getContentResolver().query(fileUri, null, null, null, null);
        int sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE);
        cursor.moveToFirst();
        long size = cursor.getLong(sizeIndex);
        if (size == 0) {
            try {
                DocumentsContract.deleteDocument(this.getContentResolver(),fileUri);
            } catch(IOException e){
                e.printStackTrace();
            }
        }
    }
    /**
     * Writes the settings to fileUri through portingManager and maps the result to the dialog to
     * show: 3 for a written .atcf, 5 for a written .atpcf, and 2 with resultMessage on failure.
     */
    private int startExportSettings(final boolean port_atpcf) {
        // port_atpcf selects the .atpcf format, otherwise .atcf is written

        if(!useAppStorage) {
            MediaScannerConnection.MediaScannerConnectionClient client =
                    new MediaScannerConnection.MediaScannerConnectionClient() {

                        @Override
                        public void onMediaScannerConnected() {
                            // The scan type is application/x-atcf or application/x-atpcf, matching
                            // the format written.
                            String mimeType = "atcf";
                            if (port_atpcf) {
                                mimeType = "atpcf";
                            }
                            mediaScannerConnection.scanFile(fileUri.getPath(),
                                    "application/x-" + mimeType);
                        }

                        @Override
                        public void onScanCompleted(String path, Uri uri) {
                            mediaScannerConnection.disconnect();
                        }
                    };
            mediaScannerConnection = new MediaScannerConnection(
                    getApplicationContext(), client);

        }
        // Result 0 means success; -1 and 11 are the failures given their own messages below.
        int result = portingManager.exportSettings(
                fileUri, this, port_atpcf);

        switch (result) {
            case 0:
                if(!useAppStorage) {
                    // Connecting only now means onMediaScannerConnected scans a file that has
                    // already been written.
                    mediaScannerConnection.connect();
                }
                return (port_atpcf)? 5 : 3;

            case -1:
                resultMessage = getResources().getString(
                        R.string.dialog_message_error_porting_unknown);
                return 2;

            case 11:
                resultMessage = getResources().getString(
                        R.string.dialog_message_error_export_settings_failed_output);
                return 2;

            // Other codes show dialog 2 with whatever resultMessage already holds.
            default:
                return 2;
        }
    }
    /**
     * Sets the title to that of the preference screen in content_frame, so after a back press pops
     * a nested screen the title matches the screen now shown. Nothing changes when no fragment is
     * visible there.
     */
    private void updateTitleFromFragment() {
        final PortSettingsFragment fragment =
                (PortSettingsFragment) getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (fragment != null && fragment.isVisible()) {
            setTitle(fragment.getPreferenceScreen().getTitle());
        }
    }
    private void setTitleText(CharSequence title) {
        setTitle(title);
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data) {
        // Dialog id to show at the end. It stays 0, showing nothing, when the picker was cancelled
        // or returned no data.
        int nextDialog = 0;
        Logger.logDebug(this, "onAcitivityResult");

        // Replaces portingManager before any export below reads it.
        portingManager = new PortingManager(getApplicationContext());
        // On tablets the request code of an export result is replaced, so it is handled as an .atcf
        // export: request 1 below API 29, request 4 from API 29. Import results keep their code.
        if(CompatUtils.isTablet() && requestCode != 0 && requestCode != 3){
            if (!useAppStorage) {
                requestCode = 1;
            } else {
                requestCode = 4;
            }
        }
        switch (requestCode) {
            // Export to a .atcf document chosen by the picker
            case 4:
                // A cancelled picker or missing data leaves nextDialog at 0.
                if ((resultCode == Activity.RESULT_OK) && (data != null)) {
                    Uri uri = data.getData();
                    // fileUri and fileName are set before the check, so deleteEmptyDocument and
                    // later dialogs refer to this document.
                    fileUri = uri;
                    if (uri != null) {
                        // The display name from the provider is checked rather than the Uri,
                        // because a document Uri need not contain the file name.
                        String savePath = UriResolver.fromUri(this, uri).getName();
                        fileName = savePath;
                        if (hasExtension(savePath, "atcf")) {
                            nextDialog = startExportSettings(false);
                        } else {
                            // An export under a wrong extension is refused, and the document at
                            // the Uri is deleted if it is still empty.
                            deleteEmptyDocument();
                            resultMessage = getResources().getString(
                                    R.string.dialog_message_error_export_settings_extension_incorrect);

                            nextDialog =  2;
                        }
                    } else {
                        // A result without a Uri shows dialog 2 without setting resultMessage.
                        nextDialog = 2;
                    }
                }
                break;

            // Export to a .atcf file chosen with FileChooser
            case 1:
                if ((resultCode == Activity.RESULT_OK) && (data != null)) {
                    // A null File shows dialog 2 without setting resultMessage here.
                    File destFile = FileUriHelper.toFile(data.getData());
                    if (destFile != null) {
                        String extension = FileUriHelper.getExtension(destFile);
                        // When getExtension gives null or anything but "atcf", ".atcf" is
                        // appended, so a chosen "/dir/backup" is written as "/dir/backup.atcf".
                        if (extension == null || !extension.equals("atcf")) {
                            destFile = new File(destFile.getPath() + ".atcf");
                        }

                        fileUri = Uri.fromFile(destFile);
                        fileName = fileUri.getPath();

                        // An existing file is not overwritten at once: dialog 1 asks first, and
                        // its confirming button runs startExportSettings(false) in
                        // DialogButtonListener.
                        if (!destFile.exists()) {
                            nextDialog = startExportSettings(false);
                        } else {
                            nextDialog = 1;
                        }
                    } else {
                        nextDialog = 2;
                    }
                }
                break;

            // Export to a .atpcf document chosen by the picker
            case 6:
                // Same as request 4, but it checks for .atpcf and exports with
                // startExportSettings(true).
                if ((resultCode == Activity.RESULT_OK) && (data != null)) {
                    Uri uri = data.getData();
                    fileUri = uri;
                    if (uri != null) {
                        String savePath = UriResolver.fromUri(this, uri).getName();
                        fileName = savePath;
                        if (hasExtension(savePath, "atpcf")) {
                            nextDialog = startExportSettings(true);
                        } else {
                            deleteEmptyDocument();
                            resultMessage = getResources().getString(
                                    R.string.dialog_message_error_export_settings_extension_incorrect);

                            nextDialog =  2;
                        }
                    } else {
                        nextDialog = 2;
                    }
                }
                break;

            // Export to a .atpcf file chosen with FileChooser
            case 5:
                // Same as request 1, but it appends .atpcf and asks through dialog 6 before
                // overwriting.
                if ((resultCode == Activity.RESULT_OK) && (data != null)) {
                    File destFile = FileUriHelper.toFile(data.getData());
                    if (destFile != null) {
                        String extension = FileUriHelper.getExtension(destFile);
                        if (extension == null || !extension.equals("atpcf")) {
                            destFile = new File(destFile.getPath() + ".atpcf");
                        }

                        fileUri = Uri.fromFile(destFile);
                        fileName = fileUri.getPath();

                        if (!destFile.exists()) {
                            nextDialog = startExportSettings(true);
                        } else {
                            nextDialog = 6;
                        }
                    } else {
                        nextDialog = 2;
                    }
                }
                break;

            // Import a .atcf document chosen by the picker
            case 3:
                // Unlike export, a wrong extension here deletes nothing, since the picker opened
                // an existing document.
                if ((resultCode == Activity.RESULT_OK) && (data != null)) {
                    // select import file
                    Uri uri = data.getData();
                    fileUri = uri;
                    if (uri != null) {

                        String savePath = UriResolver.fromUri(this, uri).getName();
                        fileName = savePath;
                        if (hasExtension(savePath, "atcf")) {
                            nextDialog = resolvePortingResult();
                        } else {
                            resultMessage = getResources().getString(
                                    R.string.dialog_message_error_import_settings_extension_incorrect);
                            nextDialog =  2;
                        }
                    } else {
                        // A picker result without a Uri is reported as a missing file.
                        resultMessage = getResources().getString(
                                R.string.dialog_message_error_import_settings_file_missing);
                        nextDialog =  2;
                    }
                }
                break;

            // Import a file chosen with FileChooser
            case 0:
                // Cancel or missing data ends here with no dialog.
                if ((resultCode != Activity.RESULT_OK) || (data == null)) {
                    break;
                }
                // select import file
                File file = FileUriHelper.toFile(data.getData());
                // fileUri is reset to null when no file was resolved, so no Uri from an earlier
                // result is kept.
                fileUri = file != null ? Uri.fromFile(file) : null;
                // A FileChooser import checks only that the file exists; names are narrowed by the
                // porting_setting_filter passed to FileChooser.
                if(file != null && file.exists()){
                    fileName = fileUri.getPath();
                    nextDialog = resolvePortingResult();
                } else {
                    resultMessage = getResources().getString(
                            R.string.dialog_message_error_import_settings_file_missing);
                    nextDialog =  2;
                }
                break;
            default:
                // Request codes not handled above go to the base class.
                super.onActivityResult(requestCode, resultCode, data);
                break;
        }

        if (nextDialog != 0) {
            showDialog(nextDialog);
        }
    }

    @Override
    public void onBackPressed() {
        // The back press pops a nested screen first, then the title is read from the fragment now
        // in content_frame.
        super.onBackPressed();
        updateTitleFromFragment();
    }

    @SuppressWarnings("deprecation")
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.port_settings_activity);

        Toolbar toolBar = findViewById(R.id.tool_bar);
        setSupportActionBar(toolBar);
        // On a restore the fragment manager brings back its own fragment, so a fragment is only
        // placed on first creation.
        if (savedInstanceState == null) {
            Fragment portSettingFragment = getSupportFragmentManager().findFragmentByTag("PortSettingsFragment");
            if (portSettingFragment == null){
                portSettingFragment = new PortSettingsFragment();
            }
            FragmentTransaction trans = getSupportFragmentManager().beginTransaction();
            trans.replace(R.id.content_frame, portSettingFragment, "PortSettingsFragment");
            trans.commit();
        }

        useAppStorage = CompatUtils.isApi29OrNewer();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // Each dialog gets a DialogButtonListener bound to its id, so a button press knows which
        // flow to carry on.
        return super.createDialog(id,new DialogButtonListener(id),null);
    }

    /**
     * Opens a nested preference screen as a new PortSettingsFragment rooted at that screen's key.
     * It replaces content_frame and adds a back stack entry, so a back press returns to the parent
     * screen. Returning true tells the caller the screen was handled here.
     */
    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller,
                                             PreferenceScreen preferenceScreen) {
        final FragmentTransaction trans = getSupportFragmentManager().beginTransaction();

        final PortSettingsFragment fragment =
                new PortSettingsFragment();
        final Bundle args = new Bundle();
        // PreferenceFragmentCompat reads this argument to start from the given screen instead of
        // the root.
        args.putString("androidx.preference.PreferenceFragmentCompat.PREFERENCE_ROOT",
                preferenceScreen.getKey());
        fragment.setArguments(args);

        trans.replace(R.id.content_frame, fragment, preferenceScreen.getKey());
        trans.addToBackStack(preferenceScreen.getKey());
        trans.commit();
        // Replace the title of this activity.
        setTitleText(preferenceScreen.getTitle());
        return true;
    }
    /**
     * Starts the picker for the requested flow. Below API 29 it opens FileChooser on the porting
     * directory with request 0 for import, 1 for .atcf export or 5 for transfer export. From API
     * 29 it first shows an explanation dialog whose OK button opens the document picker with
     * request 3, 4 or 6. The request code chooses the branch in onActivityResult.
     */
    public void launchFileChooser(boolean isImport, boolean isTransfer) {
        if(!useAppStorage) {
            if (!isTransfer) {
            final Intent intent = new Intent(getApplicationContext(),
                    FileChooser.class);
            intent.putExtra("action", isImport);
            intent.putExtra("filter", getApplicationContext()
                    .getResources().getStringArray(
                            R.array.porting_setting_filter));
            intent.putExtra("title",
                    (isImport) ? R.string.open_file
                            : R.string.user_dic_select_export);
            // An export gets a default name with the matching extension; an import gets none.
            intent.putExtra("file_name",
                    (isImport) ? null : "atok_settings.atcf");

            // Without mounted external storage no chooser starts, and dialog 2 shows the storage
            // error. portingManager must already exist, since its directory is the starting
            // folder.
            if (CompatUtils.isExternalStorageMounted()) {
                intent.setData(Uri.fromFile(new File(portingManager.getPortingDirectoryPath())));
                startActivityForResult(intent, isImport ? 0 : 1);
            } else {
                resultMessage = getResources()
                        .getString(
                                R.string.dialog_message_error_porting_cannot_use_external_storage);
                showDialog(2);
            }
        } else {
            // Transfer sends request 5, handled as an .atpcf export, or request 0 when isImport is
            // true; an import gets no default file name.
            final Intent intent = new Intent(getApplicationContext(),
                    FileChooser.class);
            intent.putExtra("action", isImport);
            intent.putExtra("filter", getApplicationContext()
                    .getResources().getStringArray(
                            R.array.porting_setting_filter));
            intent.putExtra("title",
                    (isImport) ? R.string.open_file
                            : R.string.user_dic_select_export);
            intent.putExtra("file_name",
                    (isImport) ? null : "atok_settings.atpcf");

            if (CompatUtils.isExternalStorageMounted()) {
                intent.setData(Uri.fromFile(new File(portingManager.getPortingDirectoryPath())));
                startActivityForResult(intent, isImport ? 0 : 5);
            } else {
                resultMessage = getResources()
                        .getString(
                                R.string.dialog_message_error_porting_cannot_use_external_storage);
                showDialog(2);
            }

        }
        } else {
                // From API 29 the picker opens only from the OK button of the explanation dialog.
                // When isImport is true, isTransfer is not consulted.
                if (!isImport){
                    if(!isTransfer) {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FileChooser.createDocument(PortSettingsActivity.this, "*/*", "atok_settings.atcf", 4);
                            }
                        };

                        DialogFactory.newBuilder(this)
                                .setTitle(getString(R.string.setting_export_settings))
                                .setPositiveButton(R.string.ok, listener)
                                .setMessage(getString(R.string.dialog_message_export_settings_extension))
                                .create().show();

                    } else {
                        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                FileChooser.createDocument(PortSettingsActivity.this, "*/*", "atok_settings.atpcf", 6);
                            }
                        };

                        DialogFactory.newBuilder(this)
                                .setTitle(getString(R.string.setting_transfer_settings))
                                .setPositiveButton(R.string.ok, listener)
                                .setMessage(getString(R.string.dialog_message_transfer_settings_extension))
                                .create().show();

                    }

                } else {
                    DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Request 3 makes onActivityResult require .atcf, so a transfer import
                            // started here is checked as .atcf too.
                            FileChooser.openDocument(PortSettingsActivity.this, "*/*", 3);
                        }
                    };

                    DialogFactory.newBuilder(this)
                            .setTitle(getString(R.string.setting_import_settings))
                            .setPositiveButton(R.string.ok, listener)
                            .setMessage(R.string.dialog_message_import_settings_extension)
                            .create().show();
                }

        }
    }
}
