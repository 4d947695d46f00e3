/*
 * Maps a purchase result code to text through LicenseManager.
 */
package billing;

import android.content.Context;

import com.taltero.mobile.core.lma.LicenseManager;

/**
 * The text for a purchase check's result code: the licence server's status code, carried in an int.
 */
public final class BillingErrorMessages {
    private BillingErrorMessages() {
    }

    public static String getMessage(Context context, int code) {
        // The mask undoes the int cast in PurchaseTokenTask: int -1 becomes 4294967295 rather than
        // -1.
        return LicenseManager.getErrorMessage(code & 0xFFFFFFFFL, context);
    }
}
