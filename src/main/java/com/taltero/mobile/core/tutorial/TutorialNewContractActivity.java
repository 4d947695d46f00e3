/*
 * Control passes through three callbacks: billing setup, the store's purchase query, and the token
 * check's Handler message. The query's callback is posted to the Handler, so onPurchases and
 * onSubscriptionStatus both run on the thread that created it, the main thread here. Only the
 * first purchase returned is checked. Every outcome ends the activity: it opens the plan page,
 * moves on to the tutorial, or closes when the error dialog is dismissed.
 */
package com.taltero.mobile.core.tutorial;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;

import com.android.billingclient.api.Purchase;
import com.taltero.mobile.core.common.EdgeToEdgeActivity;
import com.justsystems.atokmobile.pv.service.R;

import java.util.List;

import billing.BillingClientHolder;
import billing.BillingClientManager;
import billing.BillingConstants;
import billing.BillingErrorMessages;
import billing.BillingListener;
import billing.BillingResults;
import billing.PurchaseTokenTask;
import dialog.DialogFactory;

/**
 * The new contract: opened by the start page's "purchase" link and the control panel's purchase
 * entry (extras activated_user, route). It looks for the store's subscription purchase: with none,
 * or with an expired or pending one, it opens the store's new plan page; with one the licence server
 * answers for, the tutorial goes on with its purchase token; a refused check shows why.
 */
public class TutorialNewContractActivity extends EdgeToEdgeActivity implements BillingListener {
    private BillingClientManager billing;

    /**
     * Only message 0 is handled; arg1 carries the result code and obj the subscription status.
     */
    private final Handler handler = new Handler() {
        @Override
        public void handleMessage(Message msg) {
            if (msg.what == 0) {
                onSubscriptionStatus(msg.arg1, (BillingResults.SubscriptionStatus) msg.obj);
            }
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        setTheme(R.style.Theme_ApplicationTutorial);
        super.onCreate(savedInstanceState);
        billing = new BillingClientManager(this, this);
        billing.setHandler(handler);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        billing.endConnection();
    }

    @Override
    public void onBillingSetupFinished() {
        // A setup that finished without a ready client shows the connection error and queries
        // nothing.
        if (!billing.isReady()) {
            showMessage(getString(R.string.billing_client_error_connect_google_play));
            return;
        }
        billing.queryPurchases((result, purchases) -> handler.post(() -> onPurchases(purchases)));
    }

    private void onPurchases(List<Purchase> purchases) {
        // A null first entry counts the same as no purchase at all.
        if (purchases.isEmpty() || purchases.get(0) == null) {
            openNewPlanPage();
            return;
        }
        new PurchaseTokenTask(this, handler, BillingClientHolder.getInstance(), 0, true)
                .execute(BillingConstants.getProductId(), purchases.get(0).getPurchaseToken());
    }

    private void onSubscriptionStatus(int resultCode, BillingResults.SubscriptionStatus status) {
        // Any non-zero code is an error and shows its message; the status is read only after code
        // 0.
        if (resultCode != 0) {
            showMessage(BillingErrorMessages.getMessage(this, resultCode));
        } else if (status.isExpired() || status.isPending()) {
            openNewPlanPage();
        } else {
            Intent intent = new Intent(this, TutorialActivity.class);
            // activated_user and route pass through unchanged, defaulting to false and null. The
            // token comes from the checked status, not straight from the store purchase.
            intent.putExtra("activated_user", getIntent().getBooleanExtra("activated_user", false));
            intent.putExtra("purchase_token", status.getPurchaseToken());
            intent.putExtra("route", getIntent().getStringExtra("route"));
            startActivity(intent);
            finish();
        }
    }

    private void openNewPlanPage() {
        Intent intent = new Intent(Intent.ACTION_VIEW,
                Uri.parse(getString(R.string.new_plan_for_googlestore_url)));
        // NEW_TASK and CLEAR_TOP open the page's handler in its own task; the activity then
        // finishes, so going back does not return here.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TOP);
        startActivity(intent);
        finish();
    }

    private void showMessage(String message) {
        DialogFactory.create(this)
                .setTitle(getString(R.string.dialog_title))
                .setMessage(message)
                .setPositiveButton(R.string.ok, null)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(DialogInterface dialog) {
                        // However the dialog is dismissed, the activity finishes, so an error
                        // never leaves it waiting.
                        finish();
                    }
                })
                .show();
    }
}
