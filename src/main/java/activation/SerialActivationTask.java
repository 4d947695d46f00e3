/*
 * Runs a licence registration off the UI thread while a cancellable spinner is shown, then reports
 * the outcome to a Handler. onPreExecute builds and shows the dialog, and doInBackground passes
 * the serial and key to the LicenseManager. onPostExecute dismisses the dialog and sends one
 * message with what set to messageWhat and obj set to the returned License or null. onCancelled
 * does nothing, so a task cancelled from the dialog sends no message.
 */
package activation;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Handler;
import android.os.Message;

import com.taltero.mobile.core.common.ParallelTask;
import com.taltero.mobile.core.lma.License;
import com.taltero.mobile.core.lma.LicenseManager;
import com.justsystems.atokmobile.pv.service.R;

/**
 * Registers a serial chosen from the account's list (serial and register key) off the UI thread
 * behind a spinner and posts the licence server's answer, a License or null, to the handler.
 */
public class SerialActivationTask extends ParallelTask {
    private Context context;
    protected LicenseManager service;
    private Handler handler;
    /**
     * The what of the single message posted when the request finishes, so the receiver can tell
     * this task's result from other messages.
     */
    private int messageWhat;
    private ProgressDialog progressDialog;

    public SerialActivationTask(final Context context, Handler handler,
                                LicenseManager service, int messageWhat) {
        this.context = context;
        this.handler = handler;
        this.service = service;
        this.messageWhat = messageWhat;
    }

    void onUserCancel() {
        cancel(false);
    }

    @Override
    protected Object doInBackground(Object[] params) {
        // params must hold at least two strings: index 0 is the serial and index 1 its register
        // key.
        String[] serialAndKey = (String[]) params;
        return service.requestRegistration(serialAndKey[0], serialAndKey[1]);
    }

    @Override
    protected void onCancelled() {
    }

    @Override
    protected void onPostExecute(Object result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        // arg1 and arg2 are always 0, so only obj carries the outcome.
        Message message = handler.obtainMessage(messageWhat, 0, 0, (License) result);
        handler.sendMessage(message);
        super.onPostExecute(result);
    }

    @Override
    protected void onPreExecute() {
        progressDialog = new ProgressDialog(context);
        progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
        progressDialog.setMessage(context.getString(R.string.lma_now_activation));
        // Backing out of the spinner runs onUserCancel, which calls cancel with false.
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
