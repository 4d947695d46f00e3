/*
 * Starts AtokCloudDicService, whose start command runs one background sync and then stops the
 * service. A given intent keeps its action and extras but is sent to that service.
 */
package com.taltero.mobile.core.cloud;

import android.content.Context;
import android.content.Intent;

import com.taltero.mobile.core.clouddic.AtokCloudDicService;

/**
 * Sends the cloud dictionaries up after the dictionary changed, through a background sync of the
 * cloud dictionary service.
 */
public final class CloudUploader {

    /**
     * The intent, if given, is the start command to use; null starts a plain sync.
     */
    public void upload(Intent intent, Context context) {
        final Intent command = intent != null ? intent : new Intent();
        // setClass replaces any component the intent named, and it changes the caller's intent
        // object as well.
        command.setClass(context, AtokCloudDicService.class);
        context.startService(command);
    }
}
