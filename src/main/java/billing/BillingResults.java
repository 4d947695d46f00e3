/*
 * Groups the two immutable results the purchase tasks build from a licence server answer; their
 * constructors are reachable only within this package.
 */
package billing;

import com.taltero.mobile.core.lma.License;

/**
 * What the licence server answers about a purchase token.
 */
public final class BillingResults {
    private BillingResults() {
    }

    /**
     * The subscription a purchase token belongs to: its state (the licence document's state, one of
     * BillingConstants.STATE_*) and whether the token is already tied to a licence.
     */
    public static final class SubscriptionStatus {
        private final long state;
        private final boolean existingPurchase;
        private final String purchaseToken;

        SubscriptionStatus(License license, String purchaseToken) {
            // The long state is compared with the int constants 0 to 3, so any other value makes
            // all four is methods return false.
            this.state = license.getState();
            // A non-empty licence id means the token is already tied to a licence.
            // PurchaseTokenTask builds this object only when the result code is 0.
            this.existingPurchase = license.info.licenseId.length() > 0;
            this.purchaseToken = purchaseToken;
        }

        public boolean isPending() {
            return state == BillingConstants.STATE_PENDING;
        }

        public boolean isExpired() {
            return state == BillingConstants.STATE_EXPIRED;
        }

        public boolean isTrial() {
            return state == BillingConstants.STATE_TRIAL;
        }

        public boolean isActive() {
            return state == BillingConstants.STATE_ACTIVE;
        }

        public boolean hasExistingPurchase() {
            return existingPurchase;
        }

        public String getPurchaseToken() {
            return purchaseToken;
        }
    }

    /**
     * A purchase token the licence server accepted for a licence.
     */
    public static final class PurchaseResult {
        /**
         * The token the server accepted, kept so the caller knows which purchase the licence came
         * from.
         */
        private final String purchaseToken;

        PurchaseResult(String purchaseToken) {
            this.purchaseToken = purchaseToken;
        }

        public String getPurchaseToken() {
            return purchaseToken;
        }
    }
}
