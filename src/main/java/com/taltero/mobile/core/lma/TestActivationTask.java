/*
 * Checks a serial off the UI thread by passing the first two string parameters to checkSerial
 * while a cancelable spinner shows. Cancelling the dialog cancels the task. On completion, the
 * dialog is dismissed and a message with the fixed what code 2 is posted, with the response code
 * as arg1 and the response value as obj.
 */
package com.taltero.mobile.core.lma;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.taltero.mobile.core.common.ParallelTask;
import com.justsystems.atokmobile.pv.service.R;

import net.ServerResponse;

public class TestActivationTask extends ParallelTask {
    private Context context;
    protected LicenseManager service;
    private Handler handler;
    private ProgressDialog progressDialog;

    TestActivationTask(final Context context, Handler handler,
                       LicenseManager service) {
        this.context = context;
        this.handler = handler;
        this.service = service;
    }

    void onUserCancel() {
        cancel(false);
    }

    protected ServerResponse testActivate(String... params) {
        // Needs at least two parameters; with fewer, indexing throws
        // ArrayIndexOutOfBoundsException.
        return service.checkSerial(params[0], params[1]);
    }

    protected void handleTestResult(ServerResponse response) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // The what code is always 2. arg1 comes from response.code, which must be an Integer, and obj
        // is response.value.
        Message message = handler.obtainMessage(
                2, ((Integer) response.code).intValue(), 0, response.value);
        handler.sendMessage(message);
        super.onPostExecute(response);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return testActivate((String[]) params);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
        handleTestResult((ServerResponse) result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        int style = ProgressDialog.STYLE_SPINNER;
        progressDialog.setProgressStyle(style);
        // Uses the same progress text as LicenseCheckTask.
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
}
