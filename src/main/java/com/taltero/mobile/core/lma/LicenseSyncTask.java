/*
 * Runs in three steps on the ParallelTask lifecycle: onPreExecute shows a spinner that cannot be
 * cancelled, doInBackground runs the server check through LicenseManager, and onPostExecute closes
 * the spinner and notifies the handler. The handler gets its message whether or not a check ran.
 */
package com.taltero.mobile.core.lma;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.taltero.mobile.core.common.ParallelTask;
import com.justsystems.atokmobile.pv.service.R;

/**
 * Updates the contract from the server now (a licence check that applies its state but does not
 * retry) off the UI thread behind a spinner, then posts message 2 to the handler. A check already
 * running is left to finish instead. lastStatusCode tells the outcome.
 */
public class LicenseSyncTask extends ParallelTask {
    private Context context;
    protected LicenseManager service;
    private Handler handler;
    private ProgressDialog progressDialog;

    public LicenseSyncTask(final Context context, Handler handler, LicenseManager service) {
        this.context = context;
        this.handler = handler;
        this.service = service;
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // The check runs only when setChecking(true) returns true; otherwise nothing is sent.
        if (service.setChecking(true)) {
            service.checkLicenseToServer(true, false);
        }
        return null;
    }

    @Override
    protected void onPostExecute(Object result) {
        // Cleared after dismissing so a second call finds nothing to close.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        Message message = new Message();
        // Sent after the spinner is gone, so the handler runs with the dialog already closed.
        message.what = 2;
        handler.sendMessage(message);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(context.getString(R.string.lma_now_activation));
        // Not cancelable, so the back key cannot hide it while the check is under way.
        progressDialog.setCancelable(false);
        progressDialog.show();
        super.onPreExecute();
    }
}
