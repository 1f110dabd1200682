/*
 * Wraps a Play Billing client for one activity and a fixed list of one-time product ids. Each
 * outcome goes to optional listeners as an int state: 0 for success, 1 for a user cancel in the
 * purchase flow, and 2 for every other failure. The connection starts in the constructor. The
 * connected flag, set by the setup callback and cleared on disconnect, gates purchases, product
 * results, purchase queries and acknowledgements. Purchases that arrive through onPurchasesUpdated
 * or queryPurchases go to the listener and are then acknowledged if they are not yet acknowledged.
 */
package com.evderio.minitar.main;

import android.app.Activity;

import com.android.billingclient.api.AcknowledgePurchaseParams;
import com.android.billingclient.api.AcknowledgePurchaseResponseListener;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingClientStateListener;
import com.android.billingclient.api.BillingFlowParams;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.PurchasesUpdatedListener;
import com.android.billingclient.api.SkuDetails;
import com.android.billingclient.api.SkuDetailsParams;
import com.android.billingclient.api.SkuDetailsResponseListener;

import java.util.ArrayList;
import java.util.List;

public class BillingManager implements PurchasesUpdatedListener {

    /**
     * State 0 comes with a purchase and a null error; states 1 and 2 come with a null purchase and
     * a message.
     */
    public interface PurchaseListener {

        void onPurchaseResult(Purchase purchase, int errorState, String error);
        void onPurchaseFlowStarted();

    }

    /**
     * onItemsLoading fires before the request is sent; onItemsLoaded carries the details with
     * state 0, or null with state 2 and a message.
     */
    public interface ItemsListener {

        void onItemsLoaded(List<SkuDetails> productDetails, int errorState, String error);
        void onItemsLoading();

    }

    /**
     * onQueryStart fires first, even when the query then fails for lack of a connection.
     */
    public interface QueryListener {

        void onPurchasesQueried(List<Purchase> purchases, int errorState, String error);
        void onQueryStart();

    }

    /**
     * Receives 0 and null after a successful setup, or 2 and the library's debug message after a
     * failed one.
     */
    public interface ConnectionListener {

        void onConnectionResult(int errorState, String error);

    }

    private Activity activity;
    private List<String> productIds;
    private PurchaseListener purchaseListener;
    private ItemsListener itemsListener;
    private QueryListener queryListener;
    private ConnectionListener connectionListener;
    private BillingClient billingClient;
    /**
     * wasConnected stays true after a disconnect while connected is cleared; isConnectedOnce
     * reports the former.
     */
    private boolean wasConnected;
    private boolean connected;

    /**
     * Setup completes later through a callback, and the connection listener is read only at that
     * moment, so a listener set after setup has finished never receives the result.
     */
    public BillingManager(Activity activity, List<String> productIds) {
        this.activity = activity;
        this.productIds = productIds;
        startConnection();
    }

    /**
     * The call is skipped when not connected, so a client whose setup failed or that has
     * disconnected is not ended here.
     */
    public void endConnection() {
        if (connected && billingClient != null) {
            billingClient.endConnection();
        }
    }

    public void launchPurchase(SkuDetails productDetails) {

        // Without a live connection, the listener gets state 2 at once and no flow starts.
        if (!connected || billingClient == null) {

            if (purchaseListener != null) {
                purchaseListener.onPurchaseResult(null,
                        2, "Something went wrong. Please try again later.");
            }

            return;
        }

        BillingFlowParams.Builder builder = BillingFlowParams.newBuilder();
        builder.setSkuDetails(productDetails);
        BillingFlowParams purchaseParams = builder.build();
        BillingResult result = billingClient.launchBillingFlow(activity, purchaseParams);
        // Code 0 only means the purchase screen opened; the actual result arrives later in
        // onPurchasesUpdated.
        if (result.getResponseCode() == 0) {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseFlowStarted();
            }
        } else {
            if (purchaseListener != null) {
                purchaseListener.onPurchaseResult(null,
                        2, "Cannot start purchase flow.");
            }
        }

    }

    private void acknowledgePurchase(Purchase purchase) {

        // When disconnected, the purchase stays unacknowledged here and nothing is reported.
        if (!connected || billingClient == null) {
            return;
        }

        // Purchases already acknowledged are skipped, so repeated queries don't acknowledge them
        // again; the outcome is only logged and never reaches a listener.
        if (purchase.isAcknowledged() == false) {

            AcknowledgePurchaseParams.Builder builder = AcknowledgePurchaseParams.newBuilder();
            builder.setPurchaseToken(purchase.getPurchaseToken());
            AcknowledgePurchaseParams ackParams = builder.build();

            billingClient.acknowledgePurchase(ackParams, new AcknowledgePurchaseResponseListener() {
                @Override
                public void onAcknowledgePurchaseResponse(BillingResult billingResult) {
                    String message = billingResult.getResponseCode() == 0 ?
                            "Purchase acknowledged" :
                            "Failed to acknowledge Purchase";
                    AppPreferences.log(message);
                }
            });

        }

    }

    private void startConnection() {

        AppPreferences.log("Creating billing client.");
        BillingClient.Builder builder = BillingClient.newBuilder(activity);
        // The library requires pending purchases to be enabled before build is called.
        builder.enablePendingPurchases();
        // Registering this instance routes purchase-flow results to onPurchasesUpdated.
        builder.setListener(this);
        billingClient = builder.build();
        billingClient.startConnection(new BillingClientStateListener() {
            @Override
            public void onBillingSetupFinished(BillingResult billingResult) {
                if (billingResult.getResponseCode() == 0) {
                    connected = true;
                    wasConnected = true;
                    if (connectionListener != null) {
                        connectionListener.onConnectionResult(0, null);
                    }
                } else {
                    if (connectionListener != null) {
                        connectionListener.onConnectionResult(2, billingResult.getDebugMessage());
                    }
                }
            }

            @Override
            public void onBillingServiceDisconnected() {
                // Only connected is cleared and no reconnect is attempted, so later calls report
                // state 2 until a new BillingManager is created.
                connected = false;
            }
        });
    }

    @Override
    public void onPurchasesUpdated(BillingResult result, List<Purchase> purchases) {
        // Each purchase is reported with state 0 and then acknowledged, but only while a purchase
        // listener is set; with no listener the purchases are neither reported nor acknowledged
        // here.
        if (result.getResponseCode() == 0 && purchases != null) {

            for (Purchase purchase : purchases) {
                if (purchaseListener != null) {
                    purchaseListener.onPurchaseResult(purchase, 0, null);
                    acknowledgePurchase(purchase);

                }
            }
        } else if (result.getResponseCode() == 1) {

            // Response code 1 is the library's user-cancel code and is passed through as state 1,
            // so callers can tell a cancel from an error.
            if (purchaseListener != null) {
                purchaseListener.onPurchaseResult(null, 1, result.getDebugMessage());
            }

        } else {
            // Every other response code lands here as state 2, and so does code 0 with a null
            // purchase list.
            if (purchaseListener != null) {
                purchaseListener.onPurchaseResult(null, 2, result.getDebugMessage());
            }
        }
    }

    public void setItemsListener(ItemsListener itemsListener) {
        this.itemsListener = itemsListener;
    }

    public void setPurchaseListener(PurchaseListener purchaseListener) {
        this.purchaseListener = purchaseListener;
    }

    public void setQueryListener(QueryListener queryListener) {
        this.queryListener = queryListener;
    }

    public void setConnectionListener(ConnectionListener connectionListener) {
        this.connectionListener = connectionListener;
    }

    /**
     * Returns true after any successful setup, even if the connection has since dropped.
     */
    public boolean isConnectedOnce() {
        return wasConnected;
    }

    /**
     * The connection is checked again when the response arrives, so a disconnect between request
     * and response turns even a good result into state 2.
     */
    private void handleProductsResult(
            BillingResult result, List<SkuDetails> productDetails) {

        if (!connected || billingClient == null) {

            if (itemsListener != null) {
                itemsListener.onItemsLoaded(null, 2,
                        "Something went wrong. Please try again later");
            }

            return;
        }

        if (result.getResponseCode() == 0) {

            // A successful response with a null list is reported as state 2; an empty list counts
            // as success.
            if (itemsListener != null
                    && productDetails != null) {

                itemsListener.onItemsLoaded(productDetails, 0, null);

            } else {

                if (itemsListener != null) {
                    itemsListener.onItemsLoaded(null, 2, "Unable to retrieve items");
                }

            }

        } else {

            if (itemsListener != null) {
                itemsListener.onItemsLoaded(null, 2, result.getDebugMessage());
            }

        }

    }

    /**
     * No connection check is made before sending; the result path in handleProductsResult performs
     * it once the response arrives.
     */
    public void queryProducts() {

        if (itemsListener != null) {
            itemsListener.onItemsLoading();
        }

        SkuDetailsParams.Builder paramsBuilder = SkuDetailsParams.newBuilder();
        paramsBuilder.setSkusList(productIds);
        // "inapp" limits the query to one-time products.
        paramsBuilder.setType("inapp");

        SkuDetailsParams queryProductRequest = paramsBuilder.build();

        billingClient.querySkuDetailsAsync(queryProductRequest, new SkuDetailsResponseListener() {
            @Override
            public void onSkuDetailsResponse(BillingResult billingResult, List<SkuDetails> list) {
                handleProductsResult(billingResult, list);
            }
        });

    }

    public void queryPurchases() {

        if (queryListener != null) {
            queryListener.onQueryStart();
        }

        if (!connected || billingClient == null) {

            if (queryListener != null) {
                queryListener.onPurchasesQueried(null,
                        2, "Something went wrong. Please try again later");
            }

            return;
        }

        // The call is synchronous, so the listener receives its results before queryPurchases
        // returns.
        Purchase.PurchasesResult result = billingClient.queryPurchases("inapp");

        if (result.getResponseCode() == 0) {

            List<Purchase> purchases = result.getPurchasesList();
            // A null list from a successful query is reported as an empty list with state 0.
            if (purchases == null) {

                if (queryListener != null) {
                    queryListener.onPurchasesQueried(
                            new ArrayList<Purchase>(), 0, null);
                }

            } else {

                if (queryListener != null) {
                    queryListener.onPurchasesQueried(purchases, 0, null);
                    // Acknowledgement runs after the listener has seen the purchases, and only
                    // when a query listener is set.
                    for (Purchase purchase : purchases) {
                        acknowledgePurchase(purchase);
                    }
                }

            }

        } else {

            if (queryListener != null) {
                queryListener.onPurchasesQueried(null,
                        2, "Unable to fetch purchase");
            }

        }

    }

}
