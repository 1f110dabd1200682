/*
 * Chains the billing steps through BillingManager callbacks for the single SKU read from
 * R.string.item_id. A connection result of 0 queries products, and a loaded list containing that
 * SKU sets premiumItem and reveals the buy button, which launches the purchase for premiumItem. A
 * purchase result of 0 for the same SKU in state 1 marks the user premium in AppPreferences, and
 * other codes show alerts. The connection is ended in onDestroy.
 */
package com.evderio.minitar;

import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.android.billingclient.api.Purchase;
import com.android.billingclient.api.SkuDetails;
import com.evderio.minitar.base.BaseActivity;
import com.evderio.minitar.main.AppPreferences;
import com.evderio.minitar.main.BillingManager;

import java.util.ArrayList;
import java.util.List;

/**
 * Store: loads the premium item, shows it with a buy button and runs its purchase. A bought
 * premium item is saved in AppPreferences.
 */
public class StoreActivity extends BaseActivity {

    private BillingManager billingHelper;
    /**
     * Null until onItemsLoaded finds the SKU; the buy button is made visible only at that point.
     */
    private SkuDetails premiumItem;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Final so the anonymous listeners can capture it.
        final String premiumSku = getString(R.string.item_id);
        List<String> skuList = new ArrayList<>();
        skuList.add(premiumSku);
        billingHelper = new BillingManager(this, skuList);

        billingHelper.setConnectionListener(new BillingManager.ConnectionListener() {
            @Override
            public void onConnectionResult(int resultCode, String errorMsg) {
                // Any non-zero code shows the manager's error text, and no products are queried.
                if (resultCode == 0) {
                    billingHelper.queryProducts();
                } else {
                    showAlert(errorMsg);
                }
            }
        });

        billingHelper.setItemsListener(new BillingManager.ItemsListener() {
            @Override
            public void onItemsLoading() {
                showDefaultProgress();
            }

            @Override
            public void onItemsLoaded(List<SkuDetails> productDetails, int resultCode, String errorMsg) {
                hideProgress();
                if (resultCode != 0) {
                    showAlert(errorMsg);
                    return;
                }
                for (SkuDetails details : productDetails) {
                    // Compared ignoring case; if several entries match, the last one stays in
                    // premiumItem.
                    if (details.getSku().equalsIgnoreCase(premiumSku)) {
                        premiumItem = details;
                        ((TextView) findViewById(R.id.itemTitle)).setText(details.getTitle());
                        findViewById(R.id.buyButton).setVisibility(View.VISIBLE);
                    }
                }
            }
        });

        billingHelper.setPurchaseListener(new BillingManager.PurchaseListener() {
            @Override
            public void onPurchaseFlowStarted() {
            }

            @Override
            public void onPurchaseResult(Purchase purchase, int resultCode, String errorMsg) {
                if (resultCode == 0) {
                    // A different SKU or purchase state leaves preferences unchanged and shows no
                    // message.
                    if (purchase.getSku().equalsIgnoreCase(premiumSku) && purchase.getPurchaseState() == 1) {
                        AppPreferences.setPremium(context, true);
                        showAlert("Thank you! The Full pack is now yours.");
                    }
                } else if (resultCode == 1) {
                    // Code 1 is shown as a cancellation; every other non-zero code shows the
                    // manager's error text.
                    showAlert("Purchase cancelled.");
                } else {
                    showAlert(errorMsg);
                }
            }
        });

        findViewById(R.id.buyButton).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                billingHelper.launchPurchase(premiumItem);
            }
        });
    }

    @Override
    protected void onDestroy() {
        // Releases the billing connection of the manager built in onCreate before the superclass
        // teardown.
        billingHelper.endConnection();
        super.onDestroy();
    }

    @Override
    protected int getLayoutId() {
        return R.layout.activity_store;
    }

    @Override
    protected String getToolbarTitle() {
        return "Store";
    }
}
