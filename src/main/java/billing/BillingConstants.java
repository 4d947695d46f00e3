/*
 * Holds the subscription product id and the state numbers that BillingResults.SubscriptionStatus
 * compares a licence's state with; the class cannot be instantiated.
 */
package billing;

/**
 * The subscription's product, and the states a purchase token can be in on the licence server.
 */
public final class BillingConstants {
    private static final String PRODUCT_ID = "passport_subscription";

    public static final int STATE_EXPIRED = 0;
    public static final int STATE_ACTIVE = 1;
    public static final int STATE_TRIAL = 2;
    public static final int STATE_PENDING = 3;

    private BillingConstants() {
    }

    public static String getProductId() {
        return PRODUCT_ID;
    }
}
