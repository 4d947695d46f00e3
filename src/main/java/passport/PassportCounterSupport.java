/*
 * Enables the counter's settings entry exactly when LicenseManager holds a passport licence, that
 * is, when getPassportLicense is not null.
 */
package passport;

import android.content.Context;

import com.taltero.mobile.core.lma.LicenseManager;

/**
 * Whether the passport counter can be used here: only with a passport licence.
 */
public final class PassportCounterSupport {
    private PassportCounterSupport() {
    }

    /**
     * Whether the counter's settings entry is enabled.
     */
    public static boolean forPreference(Context context) {
        return LicenseManager.getInstance(context).getPassportLicense() != null;
    }
}
