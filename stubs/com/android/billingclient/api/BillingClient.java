/*
 * Stand-in for Play Billing's BillingClient (no registry here serves Play Billing). It is a store
 * with no catalogue and nothing bought: it answers on the main looper, as the real client does;
 * each requested SKU is offered with its id as its title; the user owns no purchase and a purchase
 * flow ends cancelled, unless a test's own call puts a purchase in purchases. responseCode is
 * what the store answers to every call, 0 (OK) unless a test's own call changes it.
 */
package com.android.billingclient.api;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class BillingClient {

    /** The user's purchases in the store: none, unless a test's own call adds one. */
    public static final List<Purchase> purchases = new ArrayList<>();
    /** What the store answers: 0 (OK), unless a test's own call sets an error code. */
    public static int responseCode = 0;

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final PurchasesUpdatedListener listener;
    private boolean connected;

    private BillingClient(PurchasesUpdatedListener listener) {
        this.listener = listener;
    }

    public static Builder newBuilder(Context context) {
        return new Builder();
    }

    private static BillingResult result() {
        return new BillingResult(responseCode, responseCode == 0 ? "" : "Store error " + responseCode);
    }

    public void startConnection(final BillingClientStateListener stateListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connected = responseCode == 0;
                stateListener.onBillingSetupFinished(result());
            }
        });
    }

    public void endConnection() {
        connected = false;
    }

    public BillingResult launchBillingFlow(Activity activity, final BillingFlowParams params) {
        if (!connected) {
            return new BillingResult(-1, "Service disconnected");
        }
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Purchase purchase : purchases) {
                    if (responseCode == 0 && purchase.getSku().equals(params.getSkuDetails().getSku())) {
                        listener.onPurchasesUpdated(result(), Collections.singletonList(purchase));
                        return;
                    }
                }
                listener.onPurchasesUpdated(responseCode == 0 ? new BillingResult(1, "User canceled") : result(), null);
            }
        });
        return new BillingResult(0, "");
    }

    public void acknowledgePurchase(final AcknowledgePurchaseParams params, final AcknowledgePurchaseResponseListener ackListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                for (Purchase purchase : purchases) {
                    if (responseCode == 0 && purchase.getPurchaseToken().equals(params.getPurchaseToken())) {
                        purchase.acknowledged = true;
                    }
                }
                ackListener.onAcknowledgePurchaseResponse(result());
            }
        });
    }

    public void querySkuDetailsAsync(final SkuDetailsParams params, final SkuDetailsResponseListener detailsListener) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                List<SkuDetails> details = null;
                if (responseCode == 0) {
                    details = new ArrayList<>();
                    for (String sku : params.getSkusList()) {
                        details.add(new SkuDetails(sku));
                    }
                }
                detailsListener.onSkuDetailsResponse(result(), details);
            }
        });
    }

    /**
     * skuType is ignored, and every stored purchase is returned.
     */
    public Purchase.PurchasesResult queryPurchases(String skuType) {
        return new Purchase.PurchasesResult(responseCode, responseCode == 0 ? new ArrayList<>(purchases) : null);
    }

    public static class Builder {
        private PurchasesUpdatedListener listener;

        /**
         * This does nothing here, while Play Billing's build throws unless it was called.
         */
        public Builder enablePendingPurchases() {
            return this;
        }

        public Builder setListener(PurchasesUpdatedListener listener) {
            this.listener = listener;
            return this;
        }

        /**
         * A null listener is accepted here, while Play Billing's build throws.
         */
        public BillingClient build() {
            return new BillingClient(listener);
        }
    }
}
