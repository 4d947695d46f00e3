/*
 * Activity that hosts the word-registration dialog fragment and reacts to its callbacks. onCreate
 * applies the app theme before super.onCreate. It adds a WordRegisterDialog, built from the
 * launching Intent's extras, only when no fragment with that tag exists, so a recreated activity
 * keeps the restored one. onStart may add a sync notice without a cancel button. onResume and
 * onPause set and clear the application's ready state when the application is a BaseAtok.
 * closeScreen and dismissing the sync notice both finish the activity.
 */
package com.taltero.mobile.core.dictionary;

import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;

import com.taltero.mobile.core.BaseAtok;
import com.taltero.mobile.core.apptheme.AppTheme;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.taltero.mobile.core.common.Logger;
import com.justsystems.atokmobile.pv.service.R;

import config.AppBridge;
import dialog.DialogFactory;

public class WordRegister extends EdgeToEdgeActivity
    implements WordRegisterDialog.WordRegisterListener, AtokDialogFragment.AtokDialogListener {

    @Override
    public void closeScreen() {
        finish();
    }

    @Override
    public void onRegisterSuccess() {
        // empty
    }

    /**
     * Has three outcomes. request_cooperation shows the cooperation view. A no-space error on a
     * licensed install offers to open DictionaryUtility. Any other message, or no-space when
     * unlicensed, shows that message with an OK button.
     */
    @Override
    public void onRegisterError(int a_message_id) {
        if (a_message_id != R.string.request_cooperation) {
            if (CompatUtils.isLicensed()) {
                if (a_message_id == R.string.word_reg_error_no_space) {
                    DialogFactory.create(this)
                        .setTitle(R.string.word_reg_error_dlg)
                        .setMessage(R.string.word_reg_error_no_space_open_dicut)
                        .setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface a_dialog, int a_which) {
                                // Opening the dictionary screen also finishes this activity, so
                                // Back does not return to registration.
                                a_dialog.dismiss();
                                startActivity(new Intent(WordRegister.this, DictionaryUtility.class));
                                finish();
                            }
                        }).setCancelable(true)
                        .setNegativeButton(R.string.cancel, null)
                        .setCancelable(true)
                        .show();
                }
                else {
                    DialogFactory.create(this)
                        .setTitle(R.string.word_reg_error_dlg)
                        .setMessage(a_message_id)
                        .setPositiveButton(R.string.ok, null)
                        .setCancelable(true)
                        .show();
                }
            }
            else {
                DialogFactory.create(this)
                    .setTitle(R.string.word_reg_error_dlg)
                    .setMessage(a_message_id)
                    .setPositiveButton(R.string.ok, null)
                    .setCancelable(true)
                    .show();
            }
        } else {
            DialogFactory.create(this)
                .setTitle(R.string.request_cooperation)
                .setView(WordRegisterDialog.createCooperationView(this))
                .setPositiveButton(R.string.close, null)
                .show();
        }
    }

    @Override
    protected void onCreate(Bundle a_bundle) {
        Logger.logDebug(this, "onCreate");
        // The theme has to be set before super.onCreate so the activity is created with it.
        setTitle("");
        Intent intent = getIntent();

        AppTheme theme = AppTheme.forApplication(this);
        setTheme(theme.getStyleFor(4));
        super.onCreate(a_bundle);

        String dialog_name = WordRegisterDialog.TAG;
        if (getSupportFragmentManager().findFragmentByTag(dialog_name) == null) {
            // When the Intent lacks the extras, the index defaults to -1 and the part of speech to
            // 0; text and reading may be null.
            int modify_index = intent.getIntExtra("extra_modify_index", -1);
            String text = intent.getStringExtra("extra_text");
            String reading = intent.getStringExtra("extra_reading");
            int part_of_speech = intent.getIntExtra("extra_part_of_speech", 0);

            WordRegisterDialog dialog = WordRegisterDialog.newInstance(modify_index, text, reading, part_of_speech);
            dialog.show(getSupportFragmentManager(), dialog_name);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The instanceof check leaves other Application classes untouched; the same pattern is
        // used in onResume.
        if (getApplicationContext() instanceof BaseAtok) {
            ((BaseAtok) getApplicationContext()).clearReady();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        if (getApplicationContext() instanceof BaseAtok) {
            ((BaseAtok) getApplicationContext()).setReady();
        }
    }

    @Override
    public void onStart() {
        super.onStart();
        // No notice is shown unless sync is available.
        if (! AppBridge.isSyncAvailable(this)) {
            return;
        }

        String dialog_name = "AtokDialogFragment";
        // onStart runs again after every stop, so this tag check keeps a second notice from being
        // stacked.
        if (getSupportFragmentManager().findFragmentByTag(dialog_name) != null) {
            // Already showed
            return;
        }

        String title = getString(R.string.dialog_title_sync);
        String message = getString(R.string.message_sync_executing_in_background);
        boolean cancel_button = false;
        AtokDialogFragment dialog = AtokDialogFragment.newInstance(title, message, cancel_button);
        dialog.show(getSupportFragmentManager(), dialog_name);
    }

    @Override
    public void onDialogDismissed() {
        finish();
    }
}
