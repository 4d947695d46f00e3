/*
 * Requests a trial license off the UI thread behind a cancelable spinner dialog, where cancelling
 * the dialog cancels the task. The background step contacts the service only when messageWhat is
 * 3. Otherwise it yields an empty CheckResult. Either way, the handler receives the CheckResult as
 * obj, with arg1 and arg2 set to 0.
 */
package com.taltero.mobile.core.lma;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.taltero.mobile.core.common.ParallelTask;
import com.justsystems.atokmobile.pv.service.R;

public class LicenseCheckTask extends ParallelTask {
    private Context context;
    protected LicenseManager service;
    private Handler handler;
    private ProgressDialog progressDialog;
    private int messageWhat;

    LicenseCheckTask(final Context context, Handler handler,
                     LicenseManager service, int messageWhat) {
        this.context = context;
        this.handler = handler;
        this.service = service;
        this.messageWhat = messageWhat;
    }

    void onUserCancel() {
        cancel(false);
    }

    protected CheckResult checkLicense(String... params) {
        CheckResult checkResult = new CheckResult();
        // For example, messageWhat 3 with params {a, b} fills result from requestTrialLicense(a,
        // b); any other code leaves result null without a service call.
        if (messageWhat == 3) {
            checkResult.result = service.requestTrialLicense(params[0], params[1]);
        }
        return checkResult;
    }

    protected void handleCheckResult(CheckResult checkResult) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // The wrapper is posted rather than the license, so the receiver always gets a non-null
        // object whose result may be null.
        Message message = handler.obtainMessage(messageWhat, 0, 0, checkResult);
        handler.sendMessage(message);
        super.onPostExecute(checkResult);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return checkLicense((String[]) params);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
        handleCheckResult((CheckResult) result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        int style = ProgressDialog.STYLE_SPINNER;
        progressDialog.setProgressStyle(style);
        progressDialog.setMessage(context.getString(R.string.lma_now_test_activation));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                onUserCancel();
            }
        });
        progressDialog.show();
        super.onPreExecute();
    }

    /**
     * A holder that lets a null license travel inside a non-null message object.
     */
    class CheckResult {
        License result;
    }
}
