/*
 * Runs one test activation behind a cancelable spinner. onPreExecute puts up the dialog,
 * doInBackground hands the serial and register key to validate, and onPostExecute passes the
 * outcome to handleResult. handleResult closes the dialog and posts the ValidationResult to the
 * caller's handler under messageWhat, so the caller reads the outcome from the message rather than
 * from this task.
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

/**
 * Test-activates an entered serial and register key off the UI thread behind a spinner: the
 * licence server's answer, and, once it accepts, the serial's details from the account server.
 * Posts a ValidationResult to the handler.
 */
public class SerialValidationTask extends ParallelTask {
    private Context context;
    protected LicenseManager service;
    private Handler handler;
    private int messageWhat;
    private ProgressDialog progressDialog;

    SerialValidationTask(final Context context, Handler handler,
                         LicenseManager service, int messageWhat) {
        this.context = context;
        this.handler = handler;
        this.service = service;
        this.messageWhat = messageWhat;
    }

    void onUserCancel() {
        cancel(false);
    }

    /**
     * params[0] is the serial and params[1] the register key. The account server is asked only
     * when the licence answer exists, its response code divided by 100 is 2 (any of 200 to 299,
     * e.g. 204/100 == 2), and both the error code and this serial's error are 1. Otherwise info
     * keeps code 0 and a null serialList, and the caller decides from result alone.
     */
    protected ValidationResult validate(String... params) {
        ValidationResult validationResult = new ValidationResult();
        validationResult.result = service.requestTrialLicense(params[0], params[1]);
        License result = validationResult.result;
        if (result != null && result.getResponseCode() / 100 == 2 && result.getErrorCode() == 1
                && result.getSerialError(params[0]) == 1) {
            ServerResponse response = service.checkSerial(params[0], params[1]);
            validationResult.info.code = response.code;
            validationResult.info.serialList = response.value;
        }
        return validationResult;
    }

    protected void handleResult(ValidationResult validationResult) {
        // Cancelling the dialog already closed it, so dismiss runs only on a dialog that is still
        // up.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // The receiver finds the result as msg.obj, with arg1 and arg2 both 0.
        Message message = handler.obtainMessage(messageWhat, 0, 0, validationResult);
        handler.sendMessage(message);
        super.onPostExecute(validationResult);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        return validate((String[]) params);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
        handleResult((ValidationResult) result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(context.getString(R.string.lma_now_test_activation));
        progressDialog.setCancelable(true);
        progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                // Back or a touch outside the spinner cancels the task through cancel(false).
                onUserCancel();
            }
        });
        progressDialog.show();
        super.onPreExecute();
    }

    /**
     * result is the licence server's answer; info, read only once it is accepted, holds the account
     * server's status code and the serial's SerialList.
     */
    static class ValidationResult {
        License result;
        final Info info = new Info();

        static class Info {
            /**
             * code starts as Integer 0, so a reader always finds a code even when the account
             * server was never asked.
             */
            Object code = Integer.valueOf(0);
            Object serialList;
        }
    }
}
