/*
 * Base settings activity that imports, exports and transfers settings files through a
 * PortingManager created in onCreate. Subclasses set fileUri and fileName; resolvePortingResult
 * runs the porting and turns its result code into a dialog id, storing an error text in
 * resultMessage. createDialog builds the dialog for an id with the given listeners, and
 * onPrepareDialog rewrites the message each time a dialog is shown again, so a changed file name
 * or error text appears. Dialogs other than the porting error are built only while fileUri is set.
 */
package com.taltero.mobile.core.setting;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;

import androidx.appcompat.app.AlertDialog;

import com.taltero.mobile.core.common.AnalyticsHelper;
import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.taltero.mobile.core.common.Logger;
import com.justsystems.atokmobile.pv.service.R;

import dialog.DialogFactory;
import porting.PortingManager;

public abstract class AbsPortSettingsActivity extends EdgeToEdgeActivity {

    /**
     * Dialog ids shared by createDialog and onPrepareDialog; resolvePortingResult returns
     * DIALOG_DONE_IMPORT_SETTINGS or DIALOG_ERROR_PORTING.
     */
    protected static final int DIALOG_CONFIRM_OVERWRITE_EXPORT_SETTINGS = 1;
    protected static final int DIALOG_ERROR_PORTING = 2;
    protected static final int DIALOG_DONE_EXPORT_SETTINGS = 3;
    protected static final int DIALOG_DONE_IMPORT_SETTINGS = 4;
    protected static final int DIALOG_DONE_TRANSFER_SETTINGS = 5;
    protected static final int DIALOG_CONFIRM_OVERWRITE_TRANSFER_SETTINGS = 6;

    /**
     * Created in onCreate; resolvePortingResult must not be called before that.
     */
    protected PortingManager portingManager;
    /**
     * Selected file; while null, only the porting error dialog is built or updated.
     */
    protected Uri fileUri;
    /**
     * Error text for DIALOG_ERROR_PORTING; when null the dialog falls back to the unknown-error
     * message.
     */
    protected String resultMessage;
    /**
     * Shown after the message in done dialogs and before it in overwrite confirmations.
     */
    protected String fileName;

    int resolvePortingResult() {
        int result;
        // Result 0 means success and any other value selects the error dialog. Codes 1, 2, 3 and
        // -1 each choose an error text, for example 1 chooses the missing-file message; other
        // codes leave resultMessage as it was.
        int portingResult = portingManager.performPorting(fileUri, this);
        if (portingResult == 0) {
            result = DIALOG_DONE_IMPORT_SETTINGS;
        } else {
            result = DIALOG_ERROR_PORTING;
            switch (portingResult) {
                case 2:
                    resultMessage = getResources().getString(
                            R.string.dialog_message_error_import_settings_file_incorrect);
                    break;
                case 1:
                    resultMessage = getResources().getString(
                            R.string.dialog_message_error_import_settings_file_missing);
                    break;
                case 3:
                    resultMessage = getResources().getString(
                            R.string.dialog_message_error_import_settings_file_unsupported);
                    break;
                case -1:
                    resultMessage = getResources().getString(
                            R.string.dialog_message_error_porting_unknown);
                    break;
            }
        }


        return result;
    }

    protected Dialog createDialog(int id, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        // Every button uses the same listener; the cancel listener is attached only to the error
        // and import-done dialogs.
        Logger.logDebug(this, "onCreateDialog : " + id);
        if (this.fileUri == null && id != DIALOG_ERROR_PORTING) {
            // Without a file only the error dialog is built; other ids fall back to the activity's
            // default dialog creation.
            return super.onCreateDialog(id);
        }
        final Dialog dialog;
        final String message;
        switch (id) {
            case DIALOG_ERROR_PORTING:
                // The fallback means the error dialog always has a message.
                if (this.resultMessage == null) {
                    this.resultMessage = getResources().getString(
                            R.string.dialog_message_error_porting_unknown);
                }
                if (AnalyticsHelper.isAvailable()) {
                    // The same text the dialog shows is logged when analytics is available.
                    AnalyticsHelper.logSettingsImportExportError(this.resultMessage);
                }

                dialog = DialogFactory.builder(this).setTitle(R.string.setting_porting_settings)
                        .setOnCancelListener(cancelListener)
                        .setMessage(this.resultMessage)
                        .setPositiveButton(R.string.ok, listener).create();
                break;

            case DIALOG_DONE_EXPORT_SETTINGS:
                // Done dialogs show their message, a newline, then the file name.
                message = getResources().getString(R.string.dialog_message_done_export_settings)
                        + "\n"
                        + this.fileName;
                dialog = DialogFactory.builder(this).setTitle(R.string.setting_export_settings)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, listener).create();
                break;

            case DIALOG_DONE_IMPORT_SETTINGS:
                message = getResources().getString(R.string.dialog_message_done_import_settings)
                        + "\n"
                        + this.fileName;
                dialog = DialogFactory.builder(this).setTitle(R.string.setting_import_settings)
                        .setOnCancelListener(cancelListener)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, listener).create();
                break;

            case DIALOG_CONFIRM_OVERWRITE_EXPORT_SETTINGS:
                // Confirmations read as the file name, a space, then the confirmation text.
                message = this.fileName + " "
                        + getString(R.string.confirm_overwrite_post);
                dialog = DialogFactory.builder(this).setTitle(R.string.setting_export_settings)
                        .setMessage(message)
                        .setPositiveButton(R.string.yes, listener)
                        .setNegativeButton(R.string.no, listener).create();
                break;

            case DIALOG_DONE_TRANSFER_SETTINGS:
                message = getResources().getString(R.string.dialog_message_done_transfer_settings)
                        + "\n"
                        + this.fileName;
                dialog = DialogFactory.builder(this).setTitle(R.string.setting_transfer_settings)
                        .setMessage(message)
                        .setPositiveButton(R.string.ok, listener).create();
                break;

            case DIALOG_CONFIRM_OVERWRITE_TRANSFER_SETTINGS:
                message = this.fileName
                        + " "
                        + getString(R.string.confirm_overwrite_post);
                dialog = DialogFactory.builder(this).setTitle(R.string.setting_transfer_settings)
                        .setMessage(message)
                        .setPositiveButton(R.string.yes, listener)
                        .setNegativeButton(R.string.no, listener).create();
                break;
            default:
                // Ids not listed here are left to the activity's own handling.
                dialog = super.onCreateDialog(id);
                break;
        }

        return dialog;
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.portingManager = new PortingManager(getApplicationContext());
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        // The activity calls this each time a managed dialog is shown again, while the dialog
        // itself is created once per id, so the same messages as in createDialog are rebuilt here.
        // Each case casts to androidx AlertDialog, so dialogs for these ids must be of that type.
        Logger.logDebug(this, "onPrepareDialog : " + id);
        super.onPrepareDialog(id, dialog);
        // Same guard as createDialog, so without a file only the error dialog is updated.
        if (this.fileUri == null && id != DIALOG_ERROR_PORTING) {
            return;
        }
        String message;
        switch (id) {
            case DIALOG_ERROR_PORTING:
                if (this.resultMessage == null) {
                    this.resultMessage = getResources().getString(
                            R.string.dialog_message_error_porting_unknown);
                }
                ((AlertDialog) dialog).setMessage(this.resultMessage);
                break;

            case DIALOG_DONE_EXPORT_SETTINGS:
                message = getResources().getString(R.string.dialog_message_done_export_settings)
                        + "\n"
                        + this.fileName;
                ((AlertDialog) dialog).setMessage(message);
                break;

            case DIALOG_DONE_IMPORT_SETTINGS:
                message = getResources().getString(R.string.dialog_message_done_import_settings)
                        + "\n"
                        + this.fileName;
                ((AlertDialog) dialog).setMessage(message);
                break;

            case DIALOG_CONFIRM_OVERWRITE_EXPORT_SETTINGS:
                message = this.fileName + " "
                        + getString(R.string.confirm_overwrite_post);
                ((AlertDialog) dialog).setMessage(message);
                break;
            case DIALOG_DONE_TRANSFER_SETTINGS:
                message = getResources().getString(R.string.dialog_message_done_transfer_settings)
                        + "\n"
                        + this.fileName;
                ((AlertDialog) dialog).setMessage(message);
                break;
            case DIALOG_CONFIRM_OVERWRITE_TRANSFER_SETTINGS:
                message = this.fileName
                        + " "
                        + getString(R.string.confirm_overwrite_post);

                ((AlertDialog) dialog).setMessage(message);
                break;
        }
    }

}
