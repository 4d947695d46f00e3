/*
 * Asks the licence server about a purchase token off the UI thread and hands the outcome to a
 * Handler. onPreExecute may show a non-cancellable spinner. doInBackground calls the holder with
 * api() and turns the answer into a result code and, for code 0, the object from resultOf.
 * onPostExecute dismisses the spinner and posts one message carrying both. Subclasses change only
 * api and resultOf.
 */
package billing;

import android.app.ProgressDialog;
import android.content.Context;
import android.os.Handler;

import com.taltero.mobile.core.common.ParallelTask;
import com.taltero.mobile.core.lma.License;
import com.justsystems.atokmobile.pv.service.R;

/**
 * Asks the licence server, off the UI thread, which subscription a purchase token belongs to, then
 * posts message what to the handler: arg1 the result code (0 when answered, else the licence status
 * code as an int, see BillingErrorMessages) and obj the SubscriptionStatus (null unless arg1 is 0).
 * execute(productId, purchaseToken).
 */
public class PurchaseTokenTask extends ParallelTask<String, Void, Object> {
    private final Context context;
    private final Handler handler;
    private final BillingClientHolder holder;
    private final int what;
    private final boolean showProgress;
    private ProgressDialog progressDialog;
    /**
     * Written by doInBackground and read by onPostExecute, which runs after it, and sent as arg1.
     */
    private int resultCode;

    public PurchaseTokenTask(Context context, Handler handler, BillingClientHolder holder, int what) {
        this(context, handler, holder, what, false);
    }

    public PurchaseTokenTask(Context context, Handler handler, BillingClientHolder holder, int what,
            boolean showProgress) {
        this.context = context;
        this.handler = handler;
        this.holder = holder;
        this.what = what;
        this.showProgress = showProgress;
    }

    protected String api() {
        return "purchase_token";
    }

    /**
     * Called only when the result code is 0.
     */
    protected Object resultOf(License answer, String purchaseToken) {
        return new BillingResults.SubscriptionStatus(answer, purchaseToken);
    }

    @Override
    protected void onPreExecute() {
        if (showProgress) {
            progressDialog = new ProgressDialog(context);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage(context.getString(R.string.lma_now_activation));
            progressDialog.setCancelable(false);
            progressDialog.show();
        }
    }

    @Override
    protected Object doInBackground(String... params) {
        // params[0] is the product id and params[1] the purchase token; fewer than two strings
        // throws.
        License answer = holder.request(api(), params[0], params[1]);
        // The long status keeps only its low 32 bits here, and BillingErrorMessages masks it back
        // to the unsigned value.
        resultCode = (int) BillingClientHolder.statusOf(answer);
        return resultCode == 0 ? resultOf(answer, params[1]) : null;
    }

    @Override
    protected void onPostExecute(Object result) {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        // Cleared even when no dialog was shown, so a finished task holds no dialog.
        progressDialog = null;
        handler.sendMessage(handler.obtainMessage(what, resultCode, 0, result));
    }
}
