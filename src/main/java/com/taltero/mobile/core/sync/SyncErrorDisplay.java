/*
 * Turns a sync error's message data into either a dialog or a status-bar notification, both titled
 * with the sync dialog title. Each path checks the url field of the message data to decide whether
 * the user is offered a web link. When a link is offered, CompatUtils.isTrialExpired() chooses how
 * it opens: through ConfirmActivity with a WEB confirmation, or directly with ACTION_VIEW. The
 * notification path also reports the message to analytics when that helper is available.
 */
package com.taltero.mobile.core.sync;

import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import androidx.appcompat.app.AlertDialog;

import com.taltero.mobile.core.common.AnalyticsHelper;
import com.taltero.mobile.core.common.CompatUtils;
import com.taltero.mobile.core.common.NotificationHelper;
import com.taltero.mobile.core.dialog.ConfirmActivity;
import com.taltero.mobile.core.dialog.ConfirmDialog;
import com.taltero.mobile.core.sync.porting.SharedAtokSy.SyncError;
import com.justsystems.atokmobile.pv.service.R;

import dialog.DialogFactory;

/**
 * Shows sync error messages to the user.
 */
abstract class SyncErrorDisplay {

    /**
     * Returns a created but not yet shown dialog, so the caller must show it. Only when both url
     * and details are non-empty does it append the details after a blank line and add an Open
     * button. Otherwise it shows the message alone with a single OK button.
     */
    static Dialog createErrorDialog(final Context context,
                                           final SyncError.MessageData messageData) {
        final AlertDialog.Builder builder = DialogFactory.createBuilder(context);
        builder.setTitle(R.string.dialog_title_sync);
        if (messageData.url.length() == 0 || messageData.details.length() == 0) {
            builder.setMessage(messageData.message);
            builder.setNegativeButton(R.string.ok, null);
        } else {
            builder.setMessage(messageData.message + "\n\n" + messageData.details);
            builder.setPositiveButton(R.string.open, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The trial check runs at click time, not when the dialog is built.
                    if (CompatUtils.isTrialExpired()) {
                        Intent intent = new Intent(context, ConfirmActivity.class);
                        intent.putExtra("confirm_type", ConfirmDialog.ConfirmType.WEB);
                        intent.putExtra("confirm_url", messageData.url);
                        // NEW_TASK lets the activity start succeed when the given context is not
                        // an activity.
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    } else {
                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(messageData.url));
                        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                        context.startActivity(intent);
                    }
                }
            });
            builder.setNegativeButton(context.getString(android.R.string.cancel), null);
        }
        return builder.create();
    }

    /**
     * Unlike the dialog, a non-empty url alone is enough to link the notification to the web page.
     * With an empty url, tapping the notification opens SyncSettingsActivity instead.
     */
    static void showErrorNotification(Context context, SyncError.MessageData messageData) {
        Intent intent;
        if (messageData.url.length() > 0) {
            if (CompatUtils.isTrialExpired()) {
                intent = new Intent(context, ConfirmActivity.class);
                intent.putExtra("confirm_type", ConfirmDialog.ConfirmType.WEB);
                intent.putExtra("confirm_url", messageData.url);
            } else {
                intent = new Intent(Intent.ACTION_VIEW, Uri.parse(messageData.url));
            }
        } else {
            intent = new Intent(context, SyncSettingsActivity.class);
        }
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK);
        // NEW_TASK is always in the flag value passed on. CLEAR_TOP is added only when
        // CompatUtils.isSuggestionEnabled() is true.
        int flag = !CompatUtils.isSuggestionEnabled() ? Intent.FLAG_ACTIVITY_NEW_TASK : Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_NEW_TASK;
        // Every error notification from this method uses id 1.
        NotificationHelper.showBigTextIntentNotification(1, null, context.getString(R.string.dialog_title_sync), messageData.message, context, intent, flag, false);
        if (AnalyticsHelper.isAvailable()) {
            AnalyticsHelper.logAutoSyncError(messageData.message);
        }
    }
}
