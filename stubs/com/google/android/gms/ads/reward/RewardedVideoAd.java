/* Stand-in for the Mobile Ads rewarded video: its lifecycle calls. */
package com.google.android.gms.ads.reward;

import android.content.Context;

public interface RewardedVideoAd {

    void resume(Context context);

    void pause(Context context);
}
