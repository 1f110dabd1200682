/*
 * Tests the store screen, the premium flag and BillingManager against the stubbed BillingClient.
 * The stub's static purchases list and responseCode decide every answer, so each test sets them
 * just before the call they should steer. The stub posts its answers to the main looper, so
 * nothing arrives until the test idles it. openStore uses this to stop once the Loading dialog
 * shows, leaving the pending query for a later idleMainLooper to answer. Main activities started
 * here run a purchase query that sets or clears the premium flag, and that flag in turn decides
 * whether an ad banner is added.
 */
package com.evderio.minitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.LinearLayout;

import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.BillingResult;
import com.android.billingclient.api.Purchase;
import com.evderio.minitar.main.AppPreferences;
import com.evderio.minitar.main.BillingManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/** The Store screen, the premium flag that purchases set, and BillingManager's error paths. */
public class StoreTest extends AppTest {

    /**
     * The SKU the app sells; the stub offers it with this id as its title, which the item-title
     * check relies on.
     */
    private static final String PREMIUM = "premium_pack";

    private static StoreActivity openStore() {
        MainActivity main = startMain();
        shadowOf(main).clickMenuItem(1);
        Intent intent = shadowOf(main).getNextStartedActivity();
        // Only create() runs here, so the loop below controls how far the posted tasks get.
        StoreActivity store = Robolectric.buildActivity(StoreActivity.class, intent).create().get();
        // runs the store's tasks until its item query has started
        for (int i = 0; i < 20 && !alert().startsWith("Loading"); i++) {
            // Running tasks one at a time, at most 20, lets the loop stop while the query answer
            // is still queued; past the limit it returns anyway and the later checks fail.
            shadowOf(Looper.getMainLooper()).runOneTask();
        }
        return store;
    }

    /**
     * Content text of whichever dialog the store showed last.
     */
    private static String alert() {
        return dialog().getContentView().getText().toString();
    }

    @Test
    public void storeShowsProgressThenItemAndBuys() {
        StoreActivity store = openStore();
        assertEquals("Loading. Please wait ...", alert());
        assertTrue(dialog().isShowing());
        // Delivers the stub's queued item answer, which closes the progress dialog and fills in
        // the item row.
        ShadowLooper.idleMainLooper();
        assertFalse(dialog().isShowing());
        assertEquals(PREMIUM, text(store, R.id.itemTitle));
        assertEquals(View.VISIBLE, store.findViewById(R.id.buyButton).getVisibility());

        Purchase purchase = new Purchase(PREMIUM, 1, "token");
        // With this purchase in the list, the stub's purchase flow returns it instead of ending
        // cancelled.
        BillingClient.purchases.add(purchase);
        store.findViewById(R.id.buyButton).performClick();
        ShadowLooper.idleMainLooper();
        assertTrue(AppPreferences.isPremium(store));
        assertEquals("Thank you! The Full pack is now yours.", alert());
        // The stub sets this only when acknowledgePurchase matches this purchase's token.
        assertTrue(purchase.isAcknowledged());
    }

    @Test
    public void cancelledOrFailedPurchaseIsToldAndChangesNothing() {
        StoreActivity store = openStore();
        ShadowLooper.idleMainLooper();
        // No purchase is in the list, so the stub ends the flow with code 1, which the screen
        // reports as a cancellation.
        store.findViewById(R.id.buyButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Purchase cancelled.", alert());

        // Any non-zero code makes the stub fail the flow with "Store error" followed by the code,
        // and the screen shows that text unchanged.
        BillingClient.responseCode = 6;
        store.findViewById(R.id.buyButton).performClick();
        ShadowLooper.idleMainLooper();
        assertEquals("Store error 6", alert());
        assertFalse(AppPreferences.isPremium(store));
    }

    @Test
    public void failedConnectionOrQueryShowsMessage() {
        BillingClient.responseCode = 3;
        openStore();
        ShadowLooper.idleMainLooper();
        assertEquals("Store error 3", alert());

        BillingClient.responseCode = 0;
        StoreActivity store = openStore();
        // The item query is already queued by now, so setting the error only after openStore makes
        // the query fail rather than the connection; with no item, the buy button stays hidden.
        BillingClient.responseCode = 6;
        ShadowLooper.idleMainLooper();
        assertEquals("Store error 6", alert());
        assertEquals(View.GONE, store.findViewById(R.id.buyButton).getVisibility());
    }

    @Test
    public void premiumFollowsQueriedPurchasesAndDecidesBanner() {
        BillingClient.purchases.add(new Purchase(PREMIUM, 2, "pending"));
        BillingClient.purchases.add(new Purchase(PREMIUM, 1, "bought"));
        ActivityController<MainActivity> main = start(MainActivity.class);
        // Of the two purchases, the bought one is last, so the flag is set and no ad is added.
        assertTrue(AppPreferences.isPremium(main.get()));
        assertEquals(0, ((LinearLayout) main.get().findViewById(R.id.adView)).getChildCount());

        // a failed query keeps the flag
        BillingClient.responseCode = 6;
        // Pausing and resuming reruns the query, which now fails.
        main.pause().resume();
        assertTrue(AppPreferences.isPremium(main.get()));

        // the last purchase of the premium SKU wins; on resume the query runs again
        BillingClient.responseCode = 0;
        // Reversing puts the pending purchase last, which clears the flag and adds one ad view.
        Collections.reverse(BillingClient.purchases);
        main.pause().resume();
        assertFalse(AppPreferences.isPremium(main.get()));
        assertEquals(1, ((LinearLayout) main.get().findViewById(R.id.adView)).getChildCount());

        // no purchase clears it; a failed connection keeps it
        AppPreferences.setPremium(main.get(), true);
        BillingClient.purchases.clear();
        // A fresh main activity queries an empty list and clears the flag set just above.
        assertFalse(AppPreferences.isPremium(startMain()));
        AppPreferences.setPremium(main.get(), true);
        // Code 3 fails the connection itself, so the flag stays set.
        BillingClient.responseCode = 3;
        assertTrue(AppPreferences.isPremium(startMain()));
    }

    @Test
    public void billingManagerErrorPathsAndAcknowledgement() {
        // A bare Activity is enough here, because the manager is driven directly without any
        // screen of the app.
        Activity activity = Robolectric.buildActivity(Activity.class).create().get();
        final List<String> results = new ArrayList<>();
        BillingManager manager = new BillingManager(activity, Collections.singletonList(PREMIUM));
        manager.setQueryListener(new BillingManager.QueryListener() {
            @Override
            public void onPurchasesQueried(List<Purchase> purchases, int errorState, String error) {
                // Each callback is written as "purchases errorState error", so a single string
                // compare checks all of them in order.
                results.add(purchases + " " + errorState + " " + error);
            }

            @Override
            public void onQueryStart() {
            }
        });
        manager.setPurchaseListener(new BillingManager.PurchaseListener() {
            @Override
            public void onPurchaseResult(Purchase purchase, int errorState, String error) {
                results.add(purchase + " " + errorState + " " + error);
            }

            @Override
            public void onPurchaseFlowStarted() {
                results.add("started");
            }
        });

        // not connected yet
        manager.queryPurchases();
        // Before connecting, the query reports error state 2 with no trailing period and the
        // purchase reports it with one; onPurchaseFlowStarted is not called, since no "started"
        // appears.
        manager.launchPurchase(null);
        // a null list with code 0, and a cancelled flow
        manager.onPurchasesUpdated(new BillingResult(0, "no list"), null);
        manager.onPurchasesUpdated(new BillingResult(1, "User canceled"), null);
        assertEquals("[null 2 Something went wrong. Please try again later, null 2 Something went wrong. Please try again later., "
                + "null 2 no list, null 1 User canceled]", results.toString());

        Purchase unacknowledged = new Purchase(PREMIUM, 1, "token");
        BillingClient.purchases.add(unacknowledged);
        // Runs the stub's queued connection answer, so the manager is now connected.
        ShadowLooper.idleMainLooper();
        assertTrue(manager.isConnectedOnce());
        // A connected query finds the unacknowledged purchase and asks the stub to acknowledge it,
        // and the following idle delivers that.
        manager.queryPurchases();
        ShadowLooper.idleMainLooper();
        assertTrue(unacknowledged.isAcknowledged());
    }
}
