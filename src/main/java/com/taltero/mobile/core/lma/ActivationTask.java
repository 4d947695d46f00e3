/*
 * Registers a license off the UI thread. onPreExecute shows a cancelable spinner dialog, and
 * doInBackground passes the first two string parameters to requestRegistration. onPostExecute then
 * dismisses the dialog, stores the returned license through replacePassportLicense, and posts an
 * empty message carrying the configured what code to the handler.
 */
package com.taltero.mobile.core.lma;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.taltero.mobile.core.common.ParallelTask;
import com.justsystems.atokmobile.pv.service.R;

public class ActivationTask extends ParallelTask {
    private Context context;
    protected LicenseManager service;
    private Handler handler;
    private int messageWhat;
    private ProgressDialog progressDialog;

    ActivationTask(final Context context, Handler handler,
                   LicenseManager service, int messageWhat) {
        this.context = context;
        this.handler = handler;
        this.service = service;
        this.messageWhat = messageWhat;
    }

    protected License activate(String... params) {
        // Needs at least two parameters; with fewer, indexing throws
        // ArrayIndexOutOfBoundsException.
        return service.requestRegistration(params[0], params[1]);
    }

    protected void handleResult(License license) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // The license is replaced before the message is queued, so the handler runs after the
        // replacement.
        service.replacePassportLicense(license);
        Message message = new Message();
        message.what = messageWhat;
        handler.sendMessage(message);
        super.onPostExecute(license);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return activate((String[]) params);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((License) result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        int style = ProgressDialog.STYLE_SPINNER;
        progressDialog.setProgressStyle(style);
        progressDialog.setMessage(context.getString(R.string.lma_now_activation));
        // A back press dismisses only the dialog; no cancel listener is attached here, so the
        // background call keeps running.
        progressDialog.setCancelable(true);
        progressDialog.show();
        super.onPreExecute();
    }
}
