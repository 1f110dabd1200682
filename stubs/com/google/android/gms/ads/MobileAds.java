/* Stand-in for the Mobile Ads entry point (no registry here serves the ads SDK); calls are logged under "Ads". */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;

import com.google.android.gms.ads.initialization.OnInitializationCompleteListener;

public class MobileAds {

    public static void initialize(Context context, OnInitializationCompleteListener listener) {
        // Never calls the listener, unlike Mobile Ads.
        Log.i("Ads", "MobileAds.initialize");
    }

    public static void setRequestConfiguration(RequestConfiguration configuration) {
        Log.i("Ads", "MobileAds.setRequestConfiguration " + configuration.testDeviceIds);
    }
}
