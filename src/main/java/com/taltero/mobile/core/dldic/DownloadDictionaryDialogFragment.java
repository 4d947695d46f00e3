/*
 * Confirmation dialog shown before the dictionary download settings open. shouldShowConfirm reads
 * a boolean preference that defaults to true. OK stores false if the dialog's checkbox is ticked
 * and then opens the settings screen, while Cancel just closes the dialog.
 */
package com.taltero.mobile.core.dldic;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.appcompat.app.AlertDialog;
import androidx.preference.PreferenceManager;
import android.widget.CheckBox;

import dialog.DialogFactory;
import com.taltero.mobile.core.service.BaseAtokControlPanel;
import com.justsystems.atokmobile.pv.service.R;

/**
 * 辞書ダウンロードサービス開始の確認ダイアログ
 */
public class DownloadDictionaryDialogFragment extends DialogFragment {

    /**
     * インスタンスを生成する。
     *
     * @return {@link DownloadDictionaryDialogFragment}
     */
    public static DownloadDictionaryDialogFragment newInstance() {
        return new DownloadDictionaryDialogFragment();
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        // The dldic_confirm layout supplies the checkbox that saveDontShowAgain reads when OK is
        // pressed.
        final AlertDialog.Builder builder = DialogFactory.createBuilder(getActivity());
        builder.setTitle(R.string.dldic_settings_label);
        builder.setView(R.layout.dldic_confirm);
        builder.setPositiveButton(R.string.ok,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int whichButton) {
                        // The preference is saved before navigating, while the checkbox can still
                        // be reached through getDialog().
                        saveDontShowAgain();
                        openSettings();
                    }
                });
        builder.setNegativeButton(android.R.string.cancel,
                new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                    }
                });

        return builder.create();
    }

    /**
     * Returns true until the preference has been written as false, so the dialog keeps appearing
     * until the user opts out once.
     */
    public static boolean shouldShowConfirm(final Context context) {
        final Resources resources = context.getResources();
        final String key = resources.getString(R.string.pref_dic_download_show_confirm);
        return PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext()).getBoolean(key, true);
    }

    private void saveDontShowAgain() {
        if (((CheckBox) getDialog().findViewById(R.id.checkbox)).isChecked()) {
            final Context context = getContext();
            final Resources resources = context.getResources();
            final String key = resources.getString(R.string.pref_dic_download_show_confirm);
            final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context.getApplicationContext());
            // commit writes synchronously, so the value is stored before the settings screen
            // opens.
            preferences.edit().putBoolean(key, false).commit();
        }
    }

    /**
     * Navigation needs a BaseAtokControlPanel host; with any other activity the call does nothing.
     */
    public static void showSettings(final FragmentActivity context) {
        if (context instanceof BaseAtokControlPanel) {
            ((BaseAtokControlPanel) context).showFragment(DownloadDictionaryFragment.newInstance(),
                    "DownloadDictionarySettings");
        }
    }

    private void openSettings() {
        showSettings(getActivity());
    }
}
