/*
 * Builds the dialogs of the collection screen from one integer id kept in its arguments: title
 * entry and edit, delete-all confirmations, registration errors, and import/export confirmations
 * and results. Static factories pack a file path, error text, import statistics, a length limit or
 * initial text into the argument bundle. onCreateDialog unpacks them into fields before choosing a
 * builder by id, so the helper methods can rely on those fields. Ids 1 to 14 are built inline with
 * ConfirmClickListener, ids 15 to 20 go through buildResultDialog with ResultClickListener, and
 * cancellation goes through onCancel. Button and cancel events reach the hosting activity only
 * through MycolleDialogListener.
 */
package com.taltero.mobile.core.mycolle;

import android.app.Dialog;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Bundle;
import android.text.InputFilter;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.taltero.mobile.core.common.AnalyticsHelper;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.Logger;
import com.justsystems.atokmobile.pv.service.R;
import dialog.DialogFactory;
import documents.UriResolver;

import java.util.ArrayList;

public class MycolleDialogFragment extends DialogFragment {
    /**
     * Length cap for the title field; the arguments carry it only when a factory got a value other
     * than -1, and onCreateDialog reads 0 when it is absent.
     */
    private int maxLength;
    private CharSequence initialText;
    /**
     * Holds either a plain path or a Uri string, and buildResultMessage decides how to show it
     * from isUriPath.
     */
    private String filePath;
    /**
     * Set from the API level check in onCreateDialog, not from how the path was passed; true means
     * filePath is parsed as a Uri and shown by its resolved name.
     */
    private boolean isUriPath;
    /**
     * Can be replaced by a generic unknown-error string in buildResultMessage for id 16.
     */
    private String errorMessage;
    /**
     * Messages copied from the file handler; this stays null unless the fragment was made with a
     * handler, and getErrorCount and getError depend on it.
     */
    private ArrayList errorList;
    /**
     * Counts shown in the import-done dialog (id 20); each reads as 0 when the arguments lack it.
     */
    private int skipCount;
    private int pictographCount;
    private int unicodeCount;
    private int emotionCount;
    private int symbolCount;

    /**
     * Delivers the click only if getActivity() implements MycolleDialogListener; otherwise it is dropped
     * with no callback.
     */
    private final class ConfirmClickListener implements DialogInterface.OnClickListener {
        private final int id;

        ConfirmClickListener(int id) {
            this.id = id;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (MycolleDialogFragment.this.getActivity() instanceof MycolleDialogListener) {
                ((MycolleDialogListener) MycolleDialogFragment.this.getActivity()).onDialogPositive(this.id, dialog, which);
            }
        }
    }

    /**
     * Used for both buttons of the result dialogs, so the host gets onDialogNegative for Yes, No
     * and OK alike and tells them apart by which; like ConfirmClickListener it drops the click
     * when the activity lacks the listener interface.
     */
    private final class ResultClickListener implements DialogInterface.OnClickListener {
        private final int id;

        ResultClickListener(int id) {
            this.id = id;
        }

        @Override
        public void onClick(DialogInterface dialog, int which) {
            if (MycolleDialogFragment.this.getActivity() instanceof MycolleDialogListener) {
                ((MycolleDialogListener) MycolleDialogFragment.this.getActivity()).onDialogNegative(this.id, dialog, which);
            }
        }
    }

    /**
     * Implemented by the hosting activity; id is the dialog id the fragment was made with, so one
     * handler can serve all dialogs.
     */
    interface MycolleDialogListener {
        void onDialogCancel(int id, DialogInterface dialogInterface);

        void onDialogNegative(int id, DialogInterface dialogInterface, int which);

        void onDialogPositive(int id, DialogInterface dialogInterface, int which);
    }

    /**
     * Fills an inflated layout for ids 20, 1 and 2 and leaves it untouched for other ids. For id
     * 20 it picks what goes in the pictograph cell: with keyboard haptics enabled that cell shows
     * the unicode count and the unicode row is hidden, premium users see both rows, and everyone
     * else sees pictographs only.
     */
    private void bindDialogView(int id, View dialogView) {
        if (id == 20) {
            TextView txtSuccessPict = (TextView) dialogView.findViewById(R.id.SuccessPict);
            if (CompatUtils.isKeyboardHapticsEnabled()) {
                txtSuccessPict.setText(String.valueOf(getUnicodeCount()));
                // 8 is View.GONE, so the hidden row takes no space.
                dialogView.findViewById(R.id.unicodeRow).setVisibility(8);
            } else if (CompatUtils.isPremiumUser()) {
                txtSuccessPict.setText(String.valueOf(getPictographCount()));
                ((TextView) dialogView.findViewById(R.id.SuccessUnicode)).setText(String.valueOf(getUnicodeCount()));
            } else {
                txtSuccessPict.setText(String.valueOf(getPictographCount()));
                dialogView.findViewById(R.id.unicodeRow).setVisibility(8);
            }
            ((TextView) dialogView.findViewById(R.id.SuccessEmotion)).setText(String.valueOf(getEmotionCount()));
            ((TextView) dialogView.findViewById(R.id.SuccessSymbol)).setText(String.valueOf(getSymbolCount()));
            ((TextView) dialogView.findViewById(R.id.Skip)).setText(String.valueOf(getSkipCount()));
            // Adds the per-entry import messages below the counts.
            showErrorReport(dialogView);
        } else if (id == 1) {
            EditText edt_title = (EditText) dialogView.findViewById(R.id.Title);
            // Replaces any filters on the field with one length cap of maxLength characters.
            edt_title.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.maxLength)});
            // Puts a flag in the field's input extras, where an input method can read it through
            // the editor info; nothing in this class reads it back.
            edt_title.getInputExtras(true).putBoolean("notAllowEmoji", true);
            // Id 1 adds a new title, so the field starts empty; id 2 below fills in initialText
            // instead.
            edt_title.setText("");
        } else if (id == 2) {
            EditText edt_title2 = (EditText) dialogView.findViewById(R.id.Title);
            edt_title2.setFilters(new InputFilter[]{new InputFilter.LengthFilter(this.maxLength)});
            edt_title2.getInputExtras(true).putBoolean("notAllowEmoji", true);
            edt_title2.setText(this.initialText);
        }
    }

    /**
     * Builds dialogs 15 to 20 from buildResultMessage and buildResultTitle, and the switch relies
     * on fall-through to choose buttons. Example: id 18 adds No, falls into default and gets Yes;
     * id 20 inflates the done layout, falls into the 16/19 case and gets OK; ids 16 and 19 get OK
     * alone.
     */
    private Dialog buildResultDialog(int id) {
        ResultClickListener listener = new ResultClickListener(id);
        // Does nothing when the dialog is cancelled.
        DialogInterface.OnCancelListener onCancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
            }
        };
        String msg = buildResultMessage(id);
        String title = buildResultTitle(id);
        AlertDialog.Builder builder = DialogFactory.newBuilder(getActivity()).setTitle(title).setOnCancelListener(onCancelListener);
        // Stays null except for id 20, so the other dialogs get no custom view.
        View view = null;
        int positiveText;
        switch (id) {
            case 15:
            case 17:
            case 18:
                // Confirmation dialogs get a "No" button as well as "Yes"
                builder.setNegativeButton(R.string.no, listener);
            // Ids not listed in the switch, and also 15, 17 and 18 after falling through, get a
            // Yes button.
            default:
                positiveText = R.string.yes;
                break;
            // Falls through into the OK case once the view is filled.
            case 20:
                view = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_import_mycolle_done, null);
                bindDialogView(id, view);
            case 16:
            case 19:
                positiveText = R.string.ok;
                break;
        }
        builder.setPositiveButton(positiveText, listener);
        builder.setView(view);
        // An empty message is left out, so id 20 shows only its custom view.
        if (!TextUtils.isEmpty(msg)) {
            builder.setMessage(msg);
        }
        return builder.create();
    }

    /**
     * Starts from a file name or path and wraps it in a template chosen by id; ids 16 and 20 never
     * touch filePath. When isUriPath is false the stored string is shown as is; otherwise it is
     * parsed as a Uri and its resolved name is used. Example: for id 17 the result is the export
     * alert text, a newline, then that name.
     */
    private String buildResultMessage(int id) {
        String message;
        if (id == 16 || id == 20) {
            message = "";
        } else if (!this.isUriPath) {
            message = this.filePath;
        } else {
            Uri uri = Uri.parse(this.filePath);
            message = UriResolver.fromUri(getActivity(), uri).getName();
        }
        switch (id) {
            case 15:
                return message + " " + getString(R.string.confirm_overwrite_post);
            case 16:
                // With no error passed in, a generic message is stored in the field and reported
                // once; a later call finds it set and skips the log.
                if (this.errorMessage == null) {
                    this.errorMessage = getResources().getString(R.string.dialog_message_error_porting_unknown);
                    if (AnalyticsHelper.isAvailable()) {
                        AnalyticsHelper.logMycolleImportExportError(this.errorMessage);
                    }
                }
                return this.errorMessage;
            case 17:
                return getString(R.string.mycolle_alert_export) + "\n" + message;
            case 18:
                return getString(R.string.mycolle_alert_import) + "\n" + message;
            case 19:
                return getString(R.string.mycolle_done_export) + "\n" + message;
            default:
                // Other ids, including 20, get an empty message, which buildResultDialog leaves
                // off.
                return "";
        }
    }

    /**
     * Export ids 15, 17 and 19 share one title and import ids 18 and 20 share another; id 16 uses
     * the list label, and any other id gets an empty title.
     */
    private String buildResultTitle(int id) {
        switch (id) {
            case 15:
            case 17:
            case 19:
                return getString(R.string.mycolle_export);
            case 16:
                return getString(R.string.mycolle_list_label);
            case 18:
            case 20:
                return getString(R.string.mycolle_import);
            default:
                return "";
        }
    }

    /**
     * Each factory passes on to newInstanceWithArgs, where -1 and null mean the value is left out
     * of the bundle.
     */
    static MycolleDialogFragment newInstance(int id) {
        return newInstanceWithArgs(id, null, null, null, -1, null);
    }

    static MycolleDialogFragment newInstance(int id, int maxLength) {
        return newInstanceWithArgs(id, null, null, null, maxLength, null);
    }

    static MycolleDialogFragment newInstance(int id, int maxLength, CharSequence text) {
        return newInstanceWithArgs(id, null, null, null, maxLength, text);
    }

    /**
     * The Uri is stored in string form and comes back as filePath.
     */
    static MycolleDialogFragment newInstance(int id, Uri uri) {
        return newInstanceWithArgs(id, uri, null, null, -1, null);
    }

    /**
     * Puts each supplied value into the argument bundle under fixed keys that onCreateDialog and
     * onCancel read back. For a handler, its messages are copied one by one into a string list and
     * five counts are stored: duplicates become the skip count, the collection count becomes
     * pictographs and the other count becomes unicode.
     */
    static MycolleDialogFragment newInstanceWithArgs(int id, Uri filePath, String errorMessage, MycolleFileHandler mycolleFileHandler, int maxLength, CharSequence initialText) {
        MycolleDialogFragment frag = new MycolleDialogFragment();
        Bundle args = new Bundle();
        args.putInt("extra_id", id);
        if (filePath != null) {
            args.putString("extra_file_path", filePath.toString());
        }
        if (errorMessage != null) {
            args.putString("extra_error_msg", errorMessage);
        }
        if (mycolleFileHandler != null) {
            ArrayList<String> errorList = new ArrayList<>();
            int listSize = mycolleFileHandler.getMessageCount();
            for (int i = 0; i < listSize; i++) {
                errorList.add(mycolleFileHandler.getMessage(i));
            }
            args.putStringArrayList("extra_error_list", errorList);
            args.putInt("extra_skip", mycolleFileHandler.getDuplicateCount());
            args.putInt("extra_pictograph_count", mycolleFileHandler.getMycolleCount());
            args.putInt("extra_unicode_count", mycolleFileHandler.getOtherCount());
            args.putInt("extra_emotion_count", mycolleFileHandler.getEmoticonCount());
            args.putInt("extra_symbol_count", mycolleFileHandler.getGeneralSymbolCount());
        }
        // -1 marks that no length was given, so the key is left out and onCreateDialog then reads
        // 0.
        if (maxLength != -1) {
            args.putInt("extra_max_length", maxLength);
        }
        if (initialText != null) {
            args.putCharSequence("extra_text", initialText);
        }
        frag.setArguments(args);
        return frag;
    }

    static MycolleDialogFragment newInstance(int id, MycolleFileHandler mycolleFileHandler) {
        return newInstanceWithArgs(id, null, null, mycolleFileHandler, -1, null);
    }

    static MycolleDialogFragment newInstance(int id, String errorMessage) {
        return newInstanceWithArgs(id, null, errorMessage, null, -1, null);
    }

    /**
     * Rebuilds the message list from errorList, clearing existing children first so a rebuilt
     * dialog does not double its entries. Each message becomes a full-width, wrap-height TextView
     * with 5 px bottom padding, added in list order.
     */
    private void showErrorReport(View dialogView) {
        LinearLayout linErrorReport = (LinearLayout) dialogView.findViewById(R.id.ErrorReport);
        linErrorReport.removeAllViews();
        int errorCount = getErrorCount();
        for (int i = 0; i < errorCount; i++) {
            String message = getError(i);
            TextView tvError = new TextView(getActivity());
            tvError.setText(message);
            tvError.setPadding(0, 0, 0, 5);
            tvError.setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            linErrorReport.addView(tvError, i);
        }
        // Keep only the last 50 error lines
        if (linErrorReport.getChildCount() > 50) {
            // Removes from the front, so with 70 messages the first 20 go and messages 21 to 70
            // stay.
            linErrorReport.removeViews(0, linErrorReport.getChildCount() - 50);
        }
        // Reports only the first line of the first message; for example, a message "A\nB" is
        // logged as "A".
        if (AnalyticsHelper.isAvailable() && errorCount != 0) {
            AnalyticsHelper.logMycolleImportExportError(getError(0).split("\n", 0)[0]);
        }
    }

    /**
     * Reads all arguments into fields before building, because buildResultDialog and
     * bindDialogView use them. Ids 1 and 2 edit a title, 3 to 6 confirm deleting a whole category,
     * 7 to 14 report a registration error with a single OK, and 15 to 20 go to buildResultDialog;
     * an unknown id falls back to the base dialog.
     */
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        int id = getArguments().getInt("extra_id", 0);
        this.filePath = getArguments().getString("extra_file_path");
        this.errorMessage = getArguments().getString("extra_error_msg");
        this.errorList = getArguments().getStringArrayList("extra_error_list");
        this.skipCount = getArguments().getInt("extra_skip", 0);
        this.pictographCount = getArguments().getInt("extra_pictograph_count", 0);
        this.unicodeCount = getArguments().getInt("extra_unicode_count", 0);
        this.emotionCount = getArguments().getInt("extra_emotion_count", 0);
        this.symbolCount = getArguments().getInt("extra_symbol_count", 0);
        // An absent key reads as 0, not as the -1 the factories use to leave it out.
        this.maxLength = getArguments().getInt("extra_max_length", 0);
        this.initialText = getArguments().getCharSequence("extra_text");
        // Decided at each creation from the device API level, so a path stored as a Uri string is
        // shown by its resolved name only on API 29 and newer.
        this.isUriPath = CompatUtils.isApi29OrNewer();
        Logger.logDebug(this, "onCreateDialog : " + id);
        // Each inline dialog routes its positive button through this listener, so the host gets
        // onDialogPositive with this id.
        ConfirmClickListener listener = new ConfirmClickListener(id);
        switch (id) {
            case 1:
                View dialogView = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_edit_title, null);
                bindDialogView(id, dialogView);
                // Cancel has no listener, so it only dismisses the dialog; the host hears only
                // about OK.
                return DialogFactory.newBuilder(getActivity())
                        .setTitle(R.string.mycolle_add_mycolle)
                        .setView(dialogView)
                        .setPositiveButton(R.string.ok, listener)
                        .setNegativeButton(R.string.cancel, null)
                        .create();

            case 2:
                View dialogView2 = LayoutInflater.from(getActivity()).inflate(R.layout.dlg_edit_title, null);
                bindDialogView(id, dialogView2);
                return DialogFactory.newBuilder(getActivity())
                        .setTitle(R.string.mycolle_edit_mycolle)
                        .setView(dialogView2)
                        .setPositiveButton(R.string.ok, listener)
                        .setNegativeButton(R.string.cancel, null)
                        .create();
            case 3:
                return DialogFactory.newBuilder(getActivity())
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_alert_delete_all_pictograph)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, listener)
                        .create();
            case 4:
                return DialogFactory.newBuilder(getActivity())
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_alert_delete_all_unicode)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, listener)
                        .create();
            case 5:
                return DialogFactory.newBuilder(getActivity())
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_alert_delete_all_emotion)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, listener)
                        .create();
            case 6:
                return DialogFactory.newBuilder(getActivity())
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_alert_delete_all_symbol)
                        .setNegativeButton(R.string.no, null)
                        .setPositiveButton(R.string.yes, listener)
                        .create();
            case 7:
                // Registration errors are logged to analytics before the dialog is built; id 8 is
                // the only id from 7 to 14 that does not log.
                if (AnalyticsHelper.isAvailable()) {
                    AnalyticsHelper.logMycolleRegisterError(getString(R.string.mycolle_err_mycolle_max));
                }
                return DialogFactory.newBuilder(getActivity())
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_mycolle_max)
                        .setPositiveButton(R.string.ok, listener)
                        .create();
            case 8:
                return DialogFactory.newBuilder(getActivity())
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_length_min)
                        .setPositiveButton(R.string.ok, listener)
                        .create();
            case 9:
                if (AnalyticsHelper.isAvailable()) {
                    AnalyticsHelper.logMycolleRegisterError(getString(R.string.mycolle_err_same_mycolle));
                }
                return DialogFactory.newBuilder(getActivity())
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_same_mycolle)
                        .setPositiveButton(R.string.ok, listener)
                        .create();
            case 10:
                if (AnalyticsHelper.isAvailable()) {
                    AnalyticsHelper.logMycolleRegisterError(getString(R.string.mycolle_err_add_in_pictograph));
                }
                return DialogFactory.newBuilder(getActivity())
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_add_in_pictograph)
                        .setPositiveButton(R.string.ok, listener)
                        .create();
            // Ids 10 and 11 show and log the same text, as do ids 12 and 13.
            case 11:
                if (AnalyticsHelper.isAvailable()) {
                    AnalyticsHelper.logMycolleRegisterError(getString(R.string.mycolle_err_add_in_pictograph));
                }
                return DialogFactory.newBuilder(getActivity())
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_add_in_pictograph)
                        .setPositiveButton(R.string.ok, listener)
                        .create();
            case 12:
                if (AnalyticsHelper.isAvailable()) {
                    AnalyticsHelper.logMycolleRegisterError(getString(R.string.mycolle_err_edit_in_pictograph));
                }
                return DialogFactory.newBuilder(getActivity())
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_edit_in_pictograph)
                        .setPositiveButton(R.string.ok, listener)
                        .create();
            case 13:
                if (AnalyticsHelper.isAvailable()) {
                    AnalyticsHelper.logMycolleRegisterError(getString(R.string.mycolle_err_edit_in_pictograph));
                }
                return DialogFactory.newBuilder(getActivity())
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_edit_in_pictograph)
                        .setPositiveButton(R.string.ok, listener)
                        .create();
            case 14:
                if (AnalyticsHelper.isAvailable()) {
                    AnalyticsHelper.logMycolleRegisterError(getString(R.string.mycolle_err_invalid_mycolle));
                }
                return DialogFactory.newBuilder(getActivity())
                        .setTitle(R.string.mycolle_list_label)
                        .setMessage(R.string.mycolle_err_invalid_mycolle)
                        .setPositiveButton(R.string.ok, listener)
                        .create();
            case 15:
            case 16:
            case 17:
            case 18:
            case 19:
            case 20:
                return buildResultDialog(id);
            default:
                // Ids outside 1 to 20 get the base class dialog, with no title, message or buttons
                // set here.
                return super.onCreateDialog(savedInstanceState);
        }
    }

    public int getEmotionCount() {
        return this.emotionCount;
    }

    /**
     * Needs errorList, which is present only when the fragment was built with a file handler.
     */
    public int getErrorCount() {
        return this.errorList.size();
    }

    /**
     * The cast is needed because errorList is a raw list; its elements are the Strings added by
     * newInstanceWithArgs.
     */
    public String getError(int index) {
        return (String) this.errorList.get(index);
    }

    public int getPictographCount() {
        return this.pictographCount;
    }

    public int getSkipCount() {
        return this.skipCount;
    }

    public int getSymbolCount() {
        return this.symbolCount;
    }

    public int getUnicodeCount() {
        return this.unicodeCount;
    }

    /**
     * Reads the id from arguments rather than a field. Cancellation is forwarded only when getActivity()
     * implements MycolleDialogListener.
     */
    @Override
    public void onCancel(DialogInterface dialog) {
        int result = getArguments().getInt("extra_id", 0);
        if (getActivity() instanceof MycolleDialogListener) {
            ((MycolleDialogListener) getActivity()).onDialogCancel(result, dialog);
        }
    }
}
