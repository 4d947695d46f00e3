/*
 * Connects a screen to the store's billing service as soon as it is created and routes every setup
 * and purchase-change callback to one listener. A boolean tracks a pending connection so that
 * repeated startConnection calls issue only one request. The handler decides which thread the
 * listener runs on. Call endConnection when the screen ends.
 */
package billing;

import android.content.Context;
import android.os.Handler;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesResponseListener;
import com.android.billingclient.api.PurchasesUpdatedListener;

import java.util.List;

/**
 * A screen's connection to the store's billing service. It connects on creation; the listener is
 * told (through the handler when one is set) once the connection is set up and whenever the
 * purchases change, and then queries the subscription purchases. endConnection closes it.
 */
public class BillingClientManager implements BillingClientStateListener, PurchasesUpdatedListener {
    private final BillingClient client;
    private final BillingListener listener;
    private Handler handler;
    /**
     * True from startConnection until setup finishes, the service disconnects or endConnection is
     * called; while it is true, no second connection request is issued.
     */
    private boolean connecting;

    public BillingClientManager(Context context) {
        // Without a listener the connection still starts, but notifyListener does nothing.
        this(context, null);
    }

    public BillingClientManager(Context context, BillingListener listener) {
        this.listener = listener;
        client = BillingClient.newBuilder(context).setListener(this).enablePendingPurchases().build();
        startConnection(false, null);
    }

    /**
     * The store's page for managing this app's subscription.
     */
    public static String getSubscriptionUrl(Context context) {
        return "https://play.google.com/store/account/subscriptions?sku="
                + BillingConstants.getProductId() + "&package=" + context.getPackageName();
    }

    public void setHandler(Handler handler) {
        this.handler = handler;
    }

    public void startConnection(Handler handler) {
        startConnection(false, handler);
    }

    /**
     * Connects unless connected or connecting; the listener is told when it is set up. When
     * notifyIfReady is set and the connection is already up, the listener is told at once.
     */
    public void startConnection(boolean notifyIfReady, Handler handler) {
        // A null handler keeps the one already set.
        if (handler != null) {
            this.handler = handler;
        }
        // When a connection is pending, notifyIfReady has no effect; the listener hears from
        // onBillingSetupFinished instead.
        if (client.isReady()) {
            if (notifyIfReady) {
                notifyListener();
            }
        } else if (!connecting) {
            connecting = true;
            client.startConnection(this);
        }
    }

    public boolean isReady() {
        return client.isReady();
    }

    public void queryPurchases(PurchasesResponseListener callback) {
        client.queryPurchasesAsync(BillingClient.ProductType.SUBS, callback);
    }

    public void endConnection() {
        connecting = false;
        client.endConnection();
    }

    @Override
    public void onBillingSetupFinished(BillingResult billingResult) {
        connecting = false;
        // The listener is told whatever the BillingResult says, failure included, so isReady tells
        // it whether setup succeeded.
        notifyListener();
    }

    @Override
    public void onBillingServiceDisconnected() {
        connecting = false;
    }

    @Override
    public void onPurchasesUpdated(BillingResult billingResult, List<Purchase> purchases) {
        // The purchases list is not passed on: the listener gets the same callback as for setup
        // and queries the purchases itself.
        notifyListener();
    }

    private void notifyListener() {
        if (listener == null) {
            return;
        }
        // Without a handler the listener runs on whichever thread delivered the billing callback;
        // with one it runs on the handler's thread.
        if (handler == null) {
            listener.onBillingSetupFinished();
        } else {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    listener.onBillingSetupFinished();
                }
            });
        }
    }
}
