/*
 * Hosts the release note dialog in a translucent themed activity and finishes when the dialog
 * reports that it was dismissed.
 */
package com.taltero.mobile.core.startpage;

import android.content.Intent;
import android.os.Bundle;

import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.taltero.mobile.core.common.Logger;
import com.justsystems.atokmobile.pv.service.R;

/**
 * A activity for displaying Release Note.
 */
public class ReleasenoteActivity extends EdgeToEdgeActivity
        implements ReleaseNoteDialog.ReleaseNoteDismissListener {

    @Override
    public void onDismissed() {
        finish();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Logger.logDebug(this, "onCreate");
        setTitle("");

        Intent intent = getIntent();
        // Set before super.onCreate so that the translucent dialog theme applies to the window
        // being created.
        setTheme(R.style.Theme_ApplicationTranslucentDialog);
        super.onCreate(savedInstanceState);
        // The tag check stops a second dialog on recreation. The opened_from_im extra defaults to
        // false and is passed to the dialog.
        if (getSupportFragmentManager().findFragmentByTag("ReleasenoteDialogFragment") == null) {
            ReleaseNoteDialog.newInstance(intent.getBooleanExtra("opened_from_im", false))
                .show(getSupportFragmentManager(), "ReleasenoteDialogFragment");
        }
    }
}
