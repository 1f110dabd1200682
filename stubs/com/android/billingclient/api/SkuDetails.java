/* Stand-in for Play Billing's SkuDetails: the stand-in store has no catalogue, so the title is the SKU. */
package com.android.billingclient.api;

public class SkuDetails {

    private final String sku;

    SkuDetails(String sku) {
        this.sku = sku;
    }

    public String getSku() {
        return sku;
    }

    /**
     * Gives the SKU here, while Play Billing gives the store listing's title.
     */
    public String getTitle() {
        return sku;
    }
}
