/*
 * Asks for consent to access contacts and offers a checkbox to stop asking. shouldShowConfirm
 * reads a preference that defaults to true. Agreeing with the box ticked writes false to it, so
 * later checks return false. The agree, disagree and cancel outcomes are passed to the hosting
 * activity through ContactPickerConfirmListener, and cancelling counts as disagreeing.
 */
package com.taltero.mobile.core.common;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentActivity;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.CheckBox;

import com.taltero.mobile.core.dialog.AlertDialogFactory;
import com.taltero.mobile.core.preference.PrefReader;
import com.taltero.mobile.core.preference.SettingsEditor;
import com.justsystems.atokmobile.pv.service.R;

/**
 * 連絡先アクセス確認ダイアログ.
 */
public class ContactPickerConfirmDialogFragment extends DialogFragment {

    /**
     * 本ダイアログを表示する必要があるかどうかを確認する.
     *
     * @param context コンテキスト
     * @return true:表示すべき false:表示すべきでない
     */
    static boolean shouldShowConfirm(final Context context) {
        final PrefReader reader = new PrefReader(context);
        // Because the default is true, the dialog keeps being shown until the user agrees with the
        // checkbox ticked.
        return reader.getBoolean(R.string.pref_contact_picker_confirm_show, true);
    }

    @Override
    @SuppressLint("InflateParams")
    public Dialog onCreateDialog(final Bundle savedInstanceState) {

        final FragmentActivity activity = getActivity();
        final AlertDialog.Builder builder =
                AlertDialogFactory.createBuilder(activity);
        builder.setTitle(R.string.contackpicker_title);
        final LayoutInflater inflater =
                LayoutInflater.from(activity);
        // Inflated with a null parent because the AlertDialog supplies its own container; this is
        // what the SuppressLint annotation covers.
        final View view =
                inflater.inflate(R.layout.contact_picker_confirm, null);
        builder.setView(view);
        builder.setPositiveButton(R.string.agree,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The checkbox is read at click time from the captured view, so its final
                        // state is what counts.
                        final CheckBox checkbox =
                                (CheckBox) view.findViewById(R.id.checkbox);
                        onAgreed(checkbox.isChecked());
                    }
                });
        builder.setNegativeButton(R.string.notagree,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        onDisagreed();
                    }
                });
        return builder.create();
    }

    /**
     * 連絡先アクセスの確認ダイアログで同意した時のコールバック処理.
     *
     * @param isChecked 確認をスキップするチェックボックスが押下されたかどうか
     * @see #onDisagreed()
     */
    private void onAgreed(final boolean isChecked) {
        // The preference changes only when the user agrees with the box ticked; disagreeing or
        // cancelling leaves it as it is.
        if (isChecked) {
            Logger.logTrace("isChecked");
            final SettingsEditor editor = new SettingsEditor(getContext());
            editor.putBoolean(R.string.pref_contact_picker_confirm_show, false);
            editor.save();
        }
        final FragmentActivity activity = getActivity();
        // If the activity does not implement the listener, the result is dropped and no callback
        // is made.
        if (activity instanceof ContactPickerConfirmListener) {
            ((ContactPickerConfirmListener)activity).onContactPickerAllowed();
        }
    }

    /**
     * 連絡先アクセスの確認ダイアログで拒否した時のコールバック処理.
     *
     * @see #onAgreed(boolean)
     */
    private void onDisagreed() {
        final FragmentActivity activity = getActivity();
        if (activity instanceof ContactPickerConfirmListener) {
            ((ContactPickerConfirmListener)activity).onContactPickerDenied();
        }
    }

    @Override
    public void onCancel(final DialogInterface dialog) {
        // A cancel from back or an outside touch follows the same path as the disagree button.
        onDisagreed();
    }

    /** 連絡先アクセスの確認ダイアログの結果を受け取るリスナ. */
    interface ContactPickerConfirmListener {
        /** 連絡先のアクセスを許可.*/
        void onContactPickerAllowed();

        /** 連絡先のアクセスを拒否.*/
        void onContactPickerDenied();
    }
}
