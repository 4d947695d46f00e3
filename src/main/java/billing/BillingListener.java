/*
 * A single callback that BillingClientManager invokes on setup and on purchase changes.
 */
package billing;

/**
 * Told by BillingClientManager when the billing connection is set up and when the purchases change;
 * the screens then query the purchases.
 */
public interface BillingListener {
    void onBillingSetupFinished();
}
