/*
 * Shows a full-screen dialog listing open-source licenses, where tapping an entry opens a second
 * dialog with that license's text. In onCreate, loadLicenseIds resolves each entry's view id and
 * raw resource by name into licenseResIds. onCreateDialog then attaches the click listener to the
 * views that map covers, and the listener uses the same map to find which raw text to load.
 * onDestroy closes the text dialog if it is still showing.
 */
package com.taltero.mobile.core.common;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import com.taltero.mobile.core.dialog.AlertDialogFactory;
import com.justsystems.atokmobile.pv.service.R;

/**
 * オープンソースライセンスリスト.
 */
public class OssLicenseListFragment extends DialogFragment {

    /** ライセンスダイアログ. */
    AlertDialog licenseDialog = null;

    /** ライセンスIDテーブル. */
    private SparseIntArray licenseResIds
            = new SparseIntArray();

    /** クリックリスナ. */
    private View.OnClickListener licenseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(final View view) {
            // SparseIntArray.get returns 0 for a missing key, so a click on a view without a
            // mapping does nothing.
            final int id = licenseResIds.get(view.getId());
            if (id != 0) {
                final String s = StringUtils.loadRawText(getContext(), id);
                // Each click builds a new dialog and overwrites the field, so onDestroy can only
                // dismiss the most recent one.
                licenseDialog = AlertDialogFactory.createBuilder(getContext())
                        .setMessage(s)
                        .create();
                licenseDialog.show();
            }
        }
    };

    @Override
    public void onCreate(final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The map must be filled before onCreateDialog walks it; DialogFragment calls onCreate
        // before onCreateDialog, so the order holds.
        loadLicenseIds();
    }

    @Override
    public void onStart() {
        super.onStart();
        final Dialog dialog = getDialog();
        if (dialog != null && dialog.getWindow() != null) {
            // FILL_PARENT in both directions makes the dialog window fill the screen instead of
            // the default dialog size.
            dialog.getWindow().setLayout(
                    WindowManager.LayoutParams.FILL_PARENT,
                    WindowManager.LayoutParams.FILL_PARENT);
            // The background is the resource colour when CompatUtils.isDebugLogEnabled returns
            // true, and plain white otherwise.
            if (CompatUtils.isDebugLogEnabled()) {
                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(getResources().getColor(
                                R.color.open_source_license_list_background)));
            } else {
                dialog.getWindow().setBackgroundDrawable(
                        new ColorDrawable(Color.WHITE));
            }
        }
    }

    @Override
    public Dialog onCreateDialog(final Bundle savedInstanceState) {
        final AlertDialog.Builder builder =
                AlertDialogFactory.createBuilder(getActivity());
        final LayoutInflater inflater = getActivity().getLayoutInflater();
        final View view = inflater.inflate(R.layout.open_source_license_list, null, false);
        // ツールバーの設定
        final Toolbar toolbar = (Toolbar) view.findViewById(R.id.tool_bar);
        if (toolbar != null) {
            toolbar.setTitle(R.string.open_source_license);
        }

        // Only the views whose ids were resolved into the map get the listener; the null check
        // skips ids that this layout does not contain.
        for (int i = 0; i < licenseResIds.size(); i++) {
            final TextView v = (TextView)view.findViewById(licenseResIds.keyAt(i));
            if (v != null) {
                v.setOnClickListener(licenseClickListener);
            }
        }
        builder.setView(view);
        return builder.create();
    }

    @Override
    public void onDestroy() {
        // The dialog is dismissed and cleared only while it is showing, before the base class
        // tears down the fragment.
        if (licenseDialog != null && licenseDialog.isShowing()) {
            licenseDialog.dismiss();
            licenseDialog = null;
        }
        super.onDestroy();
    }

    /**
     * ライセンスIDを読み込む.
     */
    private void loadLicenseIds() {
        // Each row pairs a view id name with a raw resource name; both are resolved at runtime by
        // getIdentifier, which returns 0 when no such resource exists.
        final String[][] licenseInfos = {
                { "support_v4", "license_support_v4"},
                { "okhttp", "license_apache_okhttp"},
                { "apache_v2", "license_apache"},
                { "mit", "license_mit"},
                { "cropper", "license_android_image_cropper"},
        };
        final Resources res = getResources();
        final String pkgName = getActivity().getPackageName();
        for (final String[] licenseInfo : licenseInfos) {
            final int id = res.getIdentifier(licenseInfo[0], "id", pkgName);
            // A row is added only if both names resolve. For example, if the cropper id exists but
            // its raw text does not, that row is skipped and the view never becomes clickable.
            if (id != 0) {
                final int license = res.getIdentifier(licenseInfo[1], "raw", pkgName);
                if (license != 0) {
                    licenseResIds.put(id, license);
                }
            }
        }
    }
}
