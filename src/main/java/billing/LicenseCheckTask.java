/*
 * Reuses PurchaseTokenTask's whole flow and changes only the endpoint name and the object built
 * from an accepted answer.
 */
package billing;

import android.content.Context;
import android.os.Handler;

import com.taltero.mobile.core.lma.License;

/**
 * Asks the licence server, off the UI thread, for a licence on a purchase token, then posts message
 * what to the handler: arg1 the result code (as PurchaseTokenTask's) and obj the PurchaseResult
 * (null unless arg1 is 0). execute(productId, purchaseToken).
 */
public class LicenseCheckTask extends PurchaseTokenTask {
    public LicenseCheckTask(Context context, Handler handler, BillingClientHolder holder, int what,
            boolean showProgress) {
        super(context, handler, holder, what, showProgress);
    }

    @Override
    protected String api() {
        return "purchase_license";
    }

    @Override
    protected Object resultOf(License answer, String purchaseToken) {
        // Only the token is kept; the licence in the answer is not read.
        return new BillingResults.PurchaseResult(purchaseToken);
    }
}
