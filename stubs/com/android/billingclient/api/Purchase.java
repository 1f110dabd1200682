/* Stand-in for Play Billing's Purchase: only a test's own call makes one (see BillingClient). */
package com.android.billingclient.api;

import java.util.List;

public class Purchase {

    private final String sku;
    private final int purchaseState;
    private final String purchaseToken;
    boolean acknowledged;

    /**
     * Takes its fields directly, unlike Play Billing, whose Purchase parses them from JSON
     * purchase data and a signature.
     */
    public Purchase(String sku, int purchaseState, String purchaseToken) {
        this.sku = sku;
        this.purchaseState = purchaseState;
        this.purchaseToken = purchaseToken;
    }

    public String getSku() {
        return sku;
    }

    public int getPurchaseState() {
        return purchaseState;
    }

    public String getPurchaseToken() {
        return purchaseToken;
    }

    public boolean isAcknowledged() {
        return acknowledged;
    }

    public static class PurchasesResult {
        private final int responseCode;
        private final List<Purchase> purchasesList;

        PurchasesResult(int responseCode, List<Purchase> purchasesList) {
            this.responseCode = responseCode;
            this.purchasesList = purchasesList;
        }

        public int getResponseCode() {
            return responseCode;
        }

        public List<Purchase> getPurchasesList() {
            return purchasesList;
        }
    }
}
