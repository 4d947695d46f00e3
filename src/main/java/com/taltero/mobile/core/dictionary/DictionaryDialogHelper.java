/*
 * Holds the state behind the dictionary screen's delete, open, save and overwrite dialogs, and
 * turns their button presses into calls on the owning DictionaryUtility. The utility gets
 * listeners from createClickListener with an action code. On a click, each listener runs the
 * handler for its code unless the button was negative, and then always dismisses the dialog.
 * Target file, URI, error text and the import flags survive activity recreation through saveState
 * and restoreState, and the utility reads them back through the getters when it starts an export
 * or import. needsConfirm is not saved, so it starts as false again after recreation.
 */
package com.taltero.mobile.core.dictionary;

import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.widget.CheckBox;

import com.taltero.mobile.core.common.Logger;
import com.justsystems.atokmobile.pv.service.R;

import java.io.IOException;

public final class DictionaryDialogHelper {
    private final DictionaryUtility utility;
    /**
     * Set by onOpenClicked from the dialog's check box and read by the import through
     * isIgnoreAutoWords.
     */
    private boolean ignoreAutoWords;
    /**
     * True only when the open dialog was confirmed with which == -1, the positive button; any
     * other non-negative button stores false.
     */
    private boolean isRegister;
    private String targetFile;
    private Uri targetUri;
    /**
     * May be null; getErrorMessage turns null into an empty string.
     */
    private String errorMessage;
    /**
     * When true, a save with a chosen URI first shows dialog 17 instead of exporting at once.
     */
    private boolean needsConfirm = false;

    /**
     * Binds one action code to a dialog: codes 13 to 17 select a handler, and any other code only
     * dismisses.
     */
    private final class DialogClickListener implements DialogInterface.OnClickListener {
        private final int action;

        DialogClickListener(int action) {
            super();
            this.action = action;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
	    if (which != DialogInterface.BUTTON_NEGATIVE) { // Cancelled --> no operation 
		switch (this.action) {
                case 13:
                    DictionaryDialogHelper.this.deleteAll(dialog, which);
                    break;
                case 14:
                    DictionaryDialogHelper.this.deleteOverflow(dialog, which);
                    break;
                case 15:
                    DictionaryDialogHelper.this.onOpenClicked(dialog, which);
                    break;
                case 16:
                    DictionaryDialogHelper.this.onSaveClicked(dialog, which);
                    break;
                // Action 17 falls through into the empty default case after its handler, which has
                // no further effect.
                case 17:
                    DictionaryDialogHelper.this.onOverwriteClicked(dialog, which);
		default:
		    break;
		}
	    }
	    // Runs for every button, including the negative one, so the dialog closes whether or not
	    // an action ran.
	    dialog.dismiss();
        }
    }

    DictionaryDialogHelper(DictionaryUtility utility) {
        super();
        this.utility = utility;
    }

    private String loadString(int id) {
        return this.utility.getString(id);
    }

    /**
     * Passes -1 to removeWord and shows the delete-all toast only if no IOException was thrown;
     * the display refresh runs either way.
     */
    private void deleteAll(DialogInterface dialog, int which) {
        try {
            this.utility.getUserDictionary().removeWord(-1);
            this.utility.showToast(R.string.user_dic_done_delete_all);
        } catch (IOException e) {
            Logger.logFatal("DictionaryUtilities", "Menu - DeleteAll");
        }
        this.utility.refreshDisplay(true);
    }

    /**
     * Removes the word only while selectedIndex is below the word count. For example, with 5 words
     * index 4 is removed and index 5 is skipped. The list refresh runs even if nothing was removed
     * or the removal failed.
     */
    private void deleteOverflow(DialogInterface dialog, int which) {
        try {
            UserDictionary dic = this.utility.getUserDictionary();
            if (dic.getWordCount() > this.utility.selectedIndex) {
                dic.removeWord(this.utility.selectedIndex);
            }
        } catch (IOException e) {
            Logger.logFatal("DictionaryUtilities", "Menu - Delete");
        }
        this.utility.refreshWordList();
    }

    /**
     * Has three outcomes: with no URI picked it stores the not-specified message and shows dialog
     * 19; with a pending confirmation it shows dialog 17; otherwise it starts the export with
     * launchExportOrImport(true).
     */
    private void onSaveClicked(DialogInterface dialog, int which) {
        if (this.targetUri == null) {
            this.errorMessage = loadString(R.string.err_msg_file_not_specified);
            this.utility.showDialog(19);
        } else if (this.needsConfirm) {
            this.utility.showDialog(17);
        } else {
            this.utility.launchExportOrImport(true);
        }
    }

    /**
     * The dialog must be an androidx AlertDialog containing R.id.CheckBox, or the cast and lookup
     * fail. The flags are stored before launchExportOrImport(false), so the import can read them
     * through the getters.
     */
    private void onOpenClicked(DialogInterface dialog, int which) {
        if (this.targetUri == null) {
            this.errorMessage = loadString(R.string.err_msg_file_not_specified);
            this.utility.showDialog(19);
            return;
        }
        this.ignoreAutoWords = ((CheckBox) ((androidx.appcompat.app.AlertDialog) dialog).findViewById(R.id.CheckBox)).isChecked();
        this.isRegister = which == -1;
        this.utility.launchExportOrImport(false);
    }

    /**
     * Exports without checking needsConfirm again, so the confirmation is not asked twice.
     */
    private void onOverwriteClicked(DialogInterface dialog, int which) {
        this.utility.launchExportOrImport(true);
    }

    DialogInterface.OnClickListener createClickListener(int action) {
        return new DialogClickListener(action);
    }

    /**
     * Never returns null, so callers can display the result directly.
     */
    String getErrorMessage() {
        return this.errorMessage == null ? "" : this.errorMessage;
    }

    String getTargetFile() {
        return this.targetFile;
    }

    Uri getTargetUri() {
        return this.targetUri;
    }

    boolean isIgnoreAutoWords() {
        return this.ignoreAutoWords;
    }

    boolean isRegister() {
        return this.isRegister;
    }

    /**
     * Expects a non-null Bundle; keys missing from it yield false or null.
     */
    public void restoreState(Bundle savedInstanceState) {
        this.ignoreAutoWords = savedInstanceState.getBoolean("ignoreAutoWords");
        this.isRegister = savedInstanceState.getBoolean("isRegister");
        this.targetFile = savedInstanceState.getString("targetFile");
        this.targetUri = savedInstanceState.getParcelable("targetUri");
        this.errorMessage = savedInstanceState.getString("errorMsg");
    }

    /**
     * Key names must match those read in restoreState.
     */
    public void saveState(Bundle outState) {
        outState.putBoolean("ignoreAutoWords", this.ignoreAutoWords);
        outState.putBoolean("isRegister", this.isRegister);
        outState.putString("targetFile", this.targetFile);
        outState.putParcelable("targetUri", this.targetUri);
        outState.putString("errorMsg", this.errorMessage);
    }

    public void setNeedsConfirm(boolean needsConfirm) {
        this.needsConfirm = needsConfirm;
    }

    void setTargetFile(String targetFile) {
        this.targetFile = targetFile;
    }

    void setTargetUri(Uri targetUri) {
        this.targetUri = targetUri;
    }
}
