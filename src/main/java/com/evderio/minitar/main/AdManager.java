/*
 * Manages one app-wide banner and one interstitial ad through the Google Mobile Ads SDK, as a
 * process-wide singleton. initialize stores the ad unit ids, registers test devices and creates
 * both ads once. Afterwards each hosting screen calls onResume and onPause with a LinearLayout
 * container, so the single banner view moves into the current screen and is paused when the screen
 * leaves. Navigation events feed countNavigation, which preloads the interstitial as the count
 * reaches three and shows it when the cycle restarts or on a button press. A banner failure with
 * code 3 sets a flag that makes the next onResume request a fresh banner.
 */
package com.evderio.minitar.main;

import android.content.Context;
import android.view.View;
import android.widget.LinearLayout;

import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdSize;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.android.gms.ads.RequestConfiguration;
import com.google.android.gms.ads.initialization.InitializationStatus;
import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;
import com.google.android.gms.ads.reward.RewardedVideoAd;

import java.util.ArrayList;
import java.util.List;

public class AdManager {

    private String bannerAdUnitId;
    private String interstitialAdUnitId;
    /**
     * The instance is created eagerly when the class loads, so every caller shares the same
     * banner, interstitial and navigation counter.
     */
    private static AdManager instance = new AdManager();
    private RewardedVideoAd rewardedVideoAd;
    private InterstitialAd interstitialAd;
    /**
     * The banner listener sets this flag, and onResume clears it after issuing the reload request.
     */
    private boolean needsBannerReload;
    private AdView bannerView;
    /**
     * The counter runs through a three-step cycle; countNavigation shows the values it takes.
     */
    private int navigationCount;

    private AdManager() {
        
    }

    public static AdManager getInstance() {
        return instance;
    }

    private void detachAdViews(LinearLayout container) {

        // The banner may still sit in the container of a previous screen. It is first removed from
        // that parent, because a view can have only one parent and addView would otherwise throw;
        // the cast assumes that parent is a LinearLayout.
        LinearLayout adHolder = (LinearLayout)bannerView.getParent();
        if (adHolder != null && adHolder.getChildCount() > 0) {
            adHolder.removeAllViews();
        }

        // Clearing the target container also drops anything else placed in it, so that container
        // should hold only the ad.
        if (container.getChildCount() > 0) {
            container.removeAllViews();
        }

    }

    /**
     * The ids go into a RequestConfiguration applied globally through MobileAds, so they affect
     * every later ad request in the process.
     */
    private void setTestDevices() {
        List<String> devices = new ArrayList<>();
        devices.add("B3EEABB8EE11C2BE770B684D95219ECB");
        devices.add("CB2A3DCACF86EEF336191A2D6C84070C");
        devices.add("8B784560F6F0BD0340924365B1AD764A");
        devices.add("9CE334CB2D91BDBDCDEC0E14EFBB740F");
        devices.add("16E8417711AEB479AB60787CA01C6103");
        devices.add("554DE5E98BF2B91DFFD00DFC5F483D24");
        devices.add("54BF0D53F45A790F4C41B26244009E46");
        devices.add("B2C180CC4D9BEEEE7454C39B8343DBE3");
        RequestConfiguration.Builder builder = new RequestConfiguration.Builder();
        builder.setTestDeviceIds(devices);
        MobileAds.setRequestConfiguration(builder.build());
    }

    /**
     * Nothing happens if the interstitial is not created or not yet loaded; no new request is made
     * here, so a fresh ad arrives only after loadInterstitial runs again.
     */
    private void showInterstitial(Context context) {
        if (interstitialAd != null) {
            if (interstitialAd.isLoaded()) {
                interstitialAd.show();
            }
        }
    }

    /**
     * Each call issues a new request; the call is skipped while setupInterstitial has not run.
     */
    private void loadInterstitial() {
        if (interstitialAd != null) {
            interstitialAd.loadAd(new AdRequest.Builder().build());
        }
    }

    /**
     * initialize must run before any other call, since onResume and the interstitial helpers rely on the
     * views created here.
     */
    private void initAds(final Context context) {

        // Start initializing the Google Mobile Ads SDK; nothing is done on completion.
        MobileAds.initialize(context, new OnInitializationCompleteListener() {
            @Override
            public void onInitializationComplete(InitializationStatus status) {
            }
        });

        // Both ads are requested at once, without waiting for the initialization callback.
        setupBanner(context);
        setupInterstitial(context);

    }

    private void setupBanner(Context context) {
        bannerView = new AdView(context);

        // SMART_BANNER sizes the ad to the screen width.
        bannerView.setAdSize(AdSize.SMART_BANNER);

        bannerView.setAdUnitId(bannerAdUnitId);
        bannerView.loadAd(new AdRequest.Builder().build());
        bannerView.setAdListener(new AdListener() {
            @Override
            public void onAdFailedToLoad(int errorCode) {
                // Only failure code 3 schedules a retry; any other failure leaves the banner empty
                // until it is reloaded some other way.
                super.onAdFailedToLoad(errorCode);

                // reload the banner on the next resume
                if (errorCode == 3) {
                    needsBannerReload = true;
                }
            }

        });
    }

    private void setupInterstitial(Context context) {
        interstitialAd = new InterstitialAd(context);
        interstitialAd.setAdUnitId(interstitialAdUnitId);
        loadInterstitial();
    }

    /**
     * A screen change counts as a non-button navigation.
     */
    public void onNavigate(Context context) {
        countNavigation(context, false);
    }

    public void onPause(Context context, View container) {

        // The cast throws ClassCastException if the container is not a LinearLayout.
        LinearLayout adHolder = (LinearLayout)container;

        // Detaching on pause empties the container, so onResume must put the banner back.
        if (bannerView != null) {
            bannerView.pause();
            detachAdViews(adHolder);
        }

        if (rewardedVideoAd != null) {
            rewardedVideoAd.pause(context);
        }

    }

    /**
     * The appId argument is never used here. The banner and interstitial are set up once.
     */
    public void initialize(Context context, String appId, String bannerId, String interstitialId) {

        // bannerView is set only by setupBanner, so a non-null value means initialize has already
        // run; later calls return here and their ad unit ids are ignored.
        if (bannerView != null) {
            return;
        }
        bannerAdUnitId = bannerId;
        interstitialAdUnitId = interstitialId;

        // Test device IDs are applied before initAds sends the first ad requests.
        setTestDevices();
        initAds(context);

    }

    /**
     * With isButton false and a count of 0, the first call shows the interstitial and sets the
     * count to 1. The next two calls raise it to 2 and then 3, and a fresh interstitial is loaded
     * at 3. The fourth call sees 3 % 3 == 0, shows the ad and resets the count to 1, so after the
     * first call an ad appears every third navigation. A button press shows the interstitial
     * without changing the count.
     */
    public void countNavigation(Context context, boolean isButton) {

        if (isButton || navigationCount % 3 == 0) {

            if (!isButton) {
                navigationCount = 1;
            }
            showInterstitial(context);

        } else {

            navigationCount++;
            if (navigationCount == 3) {
                loadInterstitial();
            }

        }

    }

    public void onResume(Context context, View container) {

        // Dereferences bannerView before its null check, so it relies on initialize having run.
        if (needsBannerReload) {

            bannerView.loadAd(new AdRequest.Builder().build());
            needsBannerReload = false;

        }

        LinearLayout adHolder = (LinearLayout)container;

        // Detaching and re-adding moves the single banner into this screen's container, even when
        // it was last shown elsewhere.
        if (bannerView != null) {
            //reset banner view
            detachAdViews(adHolder);
            bannerView.resume();
            adHolder.addView(bannerView);
        }

        if (rewardedVideoAd != null) {
            rewardedVideoAd.resume(context);
        }

    }

}
