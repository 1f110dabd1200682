/*
 * Checks ad behaviour only through the messages logged under the Ads tag, each starting with the
 * called method's name; ads counts them and first orders them.
 */
package com.evderio.minitar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.widget.LinearLayout;

import com.afollestad.materialdialogs.DialogAction;
import com.android.billingclient.api.BillingClient;
import com.android.billingclient.api.Purchase;
import com.evderio.minitar.main.AdManager;
import com.google.android.gms.ads.AdView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/** Banner and interstitial for unpaid users, through the ads stand-in's log. */
public class AdsTest extends AppTest {

    private static int ads(String call) {
        return count("Ads", call);
    }

    /**
     * Index of the first Ads message starting with the call, or -1 when none does.
     */
    private static int first(String call) {
        List<String> ads = logs("Ads");
        for (int i = 0; i < ads.size(); i++) {
            if (ads.get(i).startsWith(call)) {
                return i;
            }
        }
        return -1;
    }

    private static LinearLayout container(Activity activity) {
        return activity.findViewById(R.id.adView);
    }

    @Test
    public void bannerIsSetUpOnceAndFollowsTheResumedScreen() {
        ActivityController<MainActivity> main = start(MainActivity.class);
        main.pause().resume();
        assertEquals(1, ads("MobileAds.initialize"));
        assertEquals(1, ads("AdView.loadAd"));
        assertEquals(1, ads("InterstitialAd.loadAd"));
        // test devices are set before the first request
        assertTrue(first("MobileAds.setRequestConfiguration") >= 0);
        // The >= 0 check above matters, since -1 for a missing call would also pass this
        // comparison.
        assertTrue(first("MobileAds.setRequestConfiguration") < first("AdView.loadAd"));
        // the banner loads its ad unit, not the app id
        assertEquals("AdView.loadAd " + main.get().getString(R.string.adunit_id), logs("Ads").get(first("AdView.loadAd")));
        AdView banner = (AdView) container(main.get()).getChildAt(0);

        // Menu item 2 opens the settings screen, which is built below from the intent the main
        // screen started.
        shadowOf(main.get()).clickMenuItem(2);
        main.pause();
        // Pausing takes the banner out of its container, and the next screen's container holds the
        // very same AdView, so one banner moves between screens.
        assertEquals(0, container(main.get()).getChildCount());
        ActivityController<SettingsActivity> settings = Robolectric.buildActivity(SettingsActivity.class, shadowOf(main.get()).getNextStartedActivity()).setup();
        assertSame(banner, container(settings.get()).getChildAt(0));
        settings.pause();
        assertEquals(0, container(settings.get()).getChildCount());
    }

    @Test
    public void noFillBannerLoadsAgainOnNextResume() {
        ActivityController<MainActivity> main = start(MainActivity.class);
        AdView banner = (AdView) container(main.get()).getChildAt(0);
        // After failure code 0, resuming does not reload, so the count stays 1; after code 3, the
        // first resume reloads once and the second adds nothing, giving 2.
        banner.getAdListener().onAdFailedToLoad(0);
        main.pause().resume();
        assertEquals(1, ads("AdView.loadAd"));

        banner.getAdListener().onAdFailedToLoad(3);
        main.pause().resume();
        main.pause().resume();
        assertEquals(2, ads("AdView.loadAd"));
    }

    @Test
    public void everyThirdNavigationShowsInterstitialLoadedOneAhead() {
        MainActivity main = startMain();
        chord(main, 1).performClick();
        StringBuilder shows = new StringBuilder();
        // Each pass presses play twice, then appends the show count and the load count, so "12" at
        // pass 3 means one show and two loads.
        for (int stop = 1; stop <= 6; stop++) {
            main.findViewById(R.id.playButton).performClick();
            main.findViewById(R.id.playButton).performClick();
            shows.append(ads("InterstitialAd.show")).append(ads("InterstitialAd.loadAd")).append(' ');
        }
        // shown on navigations 1 and 4, loaded one ahead on navigations 3 and 6
        assertEquals("11 11 12 22 22 23 ", shows.toString());

        // "No" on the store dialog counts too
        main.findViewById(R.id.playButton).performClick();
        // Sixty idle seconds reach the unpaid playback limit, and its store dialog is the one
        // answered below.
        ShadowLooper.idleMainLooper(60, TimeUnit.SECONDS);
        dialog().getActionButton(DialogAction.NEGATIVE).performClick();
        assertEquals(3, ads("InterstitialAd.show"));

        // a button press always tries, and only a loaded ad shows
        AdManager.getInstance().countNavigation(main, true);
        // Still 3: this press finds no loaded ad, and after the two onNavigate calls the next
        // press shows one.
        assertEquals(3, ads("InterstitialAd.show"));
        AdManager.getInstance().onNavigate(main);
        AdManager.getInstance().onNavigate(main);
        AdManager.getInstance().countNavigation(main, true);
        assertEquals(4, ads("InterstitialAd.show"));
    }

    @Test
    public void premiumUsersGetNoAds() {
        // A stored purchase of the premium SKU makes the app start as premium.
        BillingClient.purchases.add(new Purchase("premium_pack", 1, "token"));
        MainActivity main = startMain();
        chord(main, 1).performClick();
        main.findViewById(R.id.playButton).performClick();
        main.findViewById(R.id.playButton).performClick();

        assertEquals(0, container(main).getChildCount());
        // Not a single Ads message, so no ad setup runs at all.
        assertEquals(0, logs("Ads").size());
    }
}
