/*
 * Fetches a forget-password response off the UI thread by calling fetchStartComplete while a
 * cancelable spinner dialog shows. Cancelling the dialog calls onUserCancel, which cancels the
 * task without interrupting it. On completion, the dialog is dismissed and the handler receives
 * messageWhat, with the response code as arg1 and the response value as obj.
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

public class ForgetPasswordTask extends ParallelTask {
    private Context context;
    protected LicenseManager service;
    private Handler handler;
    private int messageWhat;
    private ProgressDialog progressDialog;

    public ForgetPasswordTask(final Context context, Handler handler,
                              LicenseManager service, int messageWhat) {
        this.context = context;
        this.handler = handler;
        this.service = service;
        this.messageWhat = messageWhat;
    }

    void onUserCancel() {
        // Requests cancellation without interruption; the empty onCancelled posts nothing to the
        // handler.
        cancel(false);
    }

    protected ServerResponse fetchForgetPasswordUrl(String... params) {
        ServerResponse result = service.fetchStartComplete();
        return result;
    }

    protected void handleUrlResult(ServerResponse response) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }

        // arg1 comes from response.code, which must be an Integer; obj is response.value.
        Message message = handler.obtainMessage(
                messageWhat, ((Integer) response.code).intValue(), 0, response.value);
        handler.sendMessage(message);
        // The superclass hook runs only after the message has been queued.
        super.onPostExecute(response);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return fetchForgetPasswordUrl((String[]) params);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
        handleUrlResult((ServerResponse) result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        int style = ProgressDialog.STYLE_SPINNER;
        progressDialog.setProgressStyle(style);
        progressDialog.setMessage(context.getString(R.string.lma_now_get_forgetpasswordurl));
        progressDialog.setCancelable(true);
        // Ties a dialog cancel (back press or outside tap) to task cancellation.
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
