/*
 * Shows a full-screen dialog that lists open-source licenses and opens a second dialog with a
 * license's raw text when one of its entries is tapped. onCreate first fills licenseLinks by
 * resolving view and raw-resource names at runtime. onCreateDialog then inflates the list layout
 * and attaches the click listener to the views found in that map, and onStart stretches the dialog
 * window to full screen.
 */
package com.taltero.mobile.core.common;

import android.app.Dialog;
import android.content.res.Resources;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.util.SparseIntArray;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.DialogFragment;

import com.justsystems.atokmobile.pv.service.R;

import dialog.DialogFactory;

public class OpenSourceLicenseFragment extends DialogFragment {

    /**
     * Holds the license text dialog opened by the click listener, not the fragment's own dialog;
     * it lies outside the fragment's dialog handling, so onDestroy dismisses it by hand.
     */
    AlertDialog dialog = null;
    /**
     * Maps a list TextView's ID to the raw resource holding that license's text; it is filled in
     * onCreate and read in onCreateDialog and by the click listener.
     */
    private SparseIntArray licenseLinks = new SparseIntArray();
    private View.OnClickListener licenseClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            // SparseIntArray.get returns 0 for a key that is not present, and 0 is never a valid
            // resource ID, so a tap on an unregistered view is ignored.
            int resourceId = licenseLinks.get(view.getId());

            if(resourceId == 0) {
                return;
            }

			String licenseText = StringUtils.loadRawText(getContext(), resourceId);
			// Each click overwrites this reference, so onDestroy dismisses only the most recent license
			// dialog.
			dialog = DialogFactory.createBuilder(getContext()).
					setMessage(licenseText).
					create();
			dialog.show();

        }
    };

    /**
     * TextViewの登録
     */
    private void registerLicenseLinks() {
        // Each row pairs a view ID name from the layout with a raw resource name. The last row
        // leaves viewIndex at 5 without incrementing it, so adding a row requires raising
        // TEXT_VIEW_COUNT and incrementing there, or the array write runs past its end.
        final int TEXT_VIEW_COUNT = 6;
        String[][] licenseTextViewStrings = new String[TEXT_VIEW_COUNT][2];

        int viewIndex = 0;
        licenseTextViewStrings[viewIndex][0] = "androidx";
        licenseTextViewStrings[viewIndex++][1] = "license_androidx";

        licenseTextViewStrings[viewIndex][0] = "okhttp";
        licenseTextViewStrings[viewIndex++][1] = "license_apache_okhttp";

        licenseTextViewStrings[viewIndex][0] = "apache_v2";
        licenseTextViewStrings[viewIndex++][1] = "license_apache";

        licenseTextViewStrings[viewIndex][0] = "mit";
        licenseTextViewStrings[viewIndex++][1] = "license_mit";

        licenseTextViewStrings[viewIndex][0] = "cropper";
        licenseTextViewStrings[viewIndex++][1] = "license_android_image_cropper";

        licenseTextViewStrings[viewIndex][0] = "docomo";
        licenseTextViewStrings[viewIndex][1] = "license_docomo";

        Resources resources = getResources();
        String packageName = getActivity().getPackageName();

        for (int i=0; i<licenseTextViewStrings.length; i++) {
            String[] data = licenseTextViewStrings[i];

            // getIdentifier returns 0 when no resource of that name and type exists; such rows are
            // skipped, so a build lacking a view or a license file simply shows no link for it.
            int id =
                    resources.getIdentifier(data[0], "id", packageName);
            if (id == 0)
                continue;
            int resourceId = resources.getIdentifier(data[1], "raw", packageName);
            if (resourceId == 0)
                continue;
            licenseLinks.put(id, resourceId);
        }
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {

        // This runs after onCreate, so licenseLinks is already filled when the listeners are
        // attached below.
        AlertDialog.Builder builder = DialogFactory.createBuilder(getActivity());
        LayoutInflater inflater = getActivity().getLayoutInflater();

        View view =
                inflater.inflate(R.layout.open_source_license_list, null, false);


        // ツールバーをセット
        Toolbar tool_bar = view.findViewById(R.id.tool_bar);
        if (tool_bar!=null) {
            tool_bar.setTitle(R.string.open_source_license);
        }

        // Only views present both in the map and in this layout get the listener; any other view
        // stays inert.
        for (int i = 0; i < licenseLinks.size(); i++) {
            TextView tv = view.findViewById(licenseLinks.keyAt(i));
            if (tv != null) {
                tv.setOnClickListener(licenseClickListener);
            }
        }
        builder.setView(view);
        return builder.create();
    }

    /**
     * ダイアログを全画面表示にし、背景色を設定する
     */
    @Override
    public void onStart() {
        super.onStart();
        // This local is the fragment's own dialog from getDialog() and shadows the license-text
        // dialog field.
        Dialog dialog = getDialog();

        if (dialog != null && dialog.getWindow() != null) {
            // Setting the window to MATCH_PARENT in both directions makes the list dialog cover
            // the whole screen.
            dialog.getWindow().setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
            // CompatUtils.isDebugLogEnabled() chooses the background: the color resource when it
            // returns true, plain white otherwise.
            if(CompatUtils.isDebugLogEnabled()) {
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(getResources().getColor(R.color.open_source_license_list_background)));
            }else{
                dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.WHITE));
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // This must run before onCreateDialog, which reads licenseLinks to attach listeners.
        registerLicenseLinks();
    }

    /**
     * 表示中のライセンスダイアログを閉じる
     */
    @Override
    public void onDestroy() {
        // Only the most recent license dialog is tracked, and the field is cleared so a later call
        // does nothing.
        if(dialog != null && dialog.isShowing()){
            dialog.dismiss();
            dialog = null;
        }
        super.onDestroy();
    }

}
