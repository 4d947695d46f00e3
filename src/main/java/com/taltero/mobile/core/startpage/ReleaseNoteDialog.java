/*
 * Abstract base for the release-note dialog. It inflates one layout, fills in the app version and
 * the release text from a raw resource, and lets subclasses fill the sections above and below
 * through two hooks. Its factories always create ReleaseNoteRecommendDialog. The OK button may
 * reopen the input picker or keyboard, and any dismissal notifies a host that implements
 * ReleaseNoteDismissListener.
 */
package com.taltero.mobile.core.startpage;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.taltero.mobile.core.common.StringUtils;
import com.taltero.mobile.core.service.BaseAtokInputMethodService;
import com.justsystems.atokmobile.pv.service.R;
import dialog.DialogFactory;

@SuppressWarnings("deprecation")
abstract class ReleaseNoteDialog extends DialogFragment {
    /**
     * Copied from the arguments in onCreateDialog; the OK listener reads this field when clicked,
     * not when created.
     */
    private boolean openedFromIm;

    interface ReleaseNoteDismissListener {
        void onDismissed();
    }

    /**
     * Reads versionName from the package manager. If the package is not found, an empty string is
     * used, so the formatted label still shows, just without a number.
     */
    private void showVersion(View view) {
        TextView version = (TextView)view.findViewById(R.id.version);
        String versionName;

        try {
            PackageInfo info = getActivity().getPackageManager().getPackageInfo(getActivity().getPackageName(), PackageManager.GET_META_DATA);
            versionName = info.versionName;
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "";
        }

        version.setText(getString(R.string.releasenote_version, versionName));
    }

    static ReleaseNoteRecommendDialog createDefault() {
        return newInstance(false);
    }

    /**
     * The flag is kept in the arguments bundle, so a recreated fragment still knows whether the
     * input method opened it.
     */
    static ReleaseNoteRecommendDialog newInstance(boolean openedFromIm) {
        ReleaseNoteRecommendDialog fragment = new ReleaseNoteRecommendDialog();
        Bundle args = new Bundle();
        args.putBoolean("opened_from_im", openedFromIm);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        getActivity().getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN);
        
        AlertDialog.Builder builder = DialogFactory.create(getActivity());

        View layout = getActivity().getLayoutInflater().inflate(R.layout.releasenote, null, false);

        // Must be set before the OK button can be clicked. Missing arguments default to false,
        // which means not opened from the input method.
        openedFromIm = getArguments().getBoolean("opened_from_im", false);
        
        showVersion(layout);
        
        // Hooks run after the version is set and before builder.setView, so subclasses edit the
        // same inflated layout that the dialog shows.
        bindTopSection(layout);

        TextView tv = (TextView)layout.findViewById(R.id.Releasenote);
        // A null ellipsize lets the full release text wrap instead of being cut off with an
        // ellipsis.
        tv.setEllipsize(null);
        tv.setText(StringUtils.loadRawText(getActivity().getApplicationContext(), R.raw.release_note));

        builder.setPositiveButton(R.string.ok, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
                // Only a dialog opened from the input method hands back to it. If the service has
                // no live instance, getInstance returns null and the OK button just closes the
                // dialog.
                if (openedFromIm) {
                    BaseAtokInputMethodService service = BaseAtokInputMethodService.getInstance();
                    if (service != null) {
                        service.showInputPickerOrKeyboard();
                    }
                }
            }
        });

        bindBottomSection(layout);

        builder.setView(layout);
        builder.setTitle(R.string.releasenote_title);

        return builder.create();
    }

    protected abstract void bindTopSection(View layout);

    protected abstract void bindBottomSection(View layout);

    /**
     * Runs for every dismissal, whether from OK or any other close, after the base fragment has
     * handled its own dismissal.
     */
    @Override
    public void onDismiss(DialogInterface dialog) {
        super.onDismiss(dialog);
        Activity activity = getActivity();
        if (activity instanceof ReleaseNoteDismissListener) {
            ((ReleaseNoteDismissListener)activity).onDismissed();
        }
    }
}
