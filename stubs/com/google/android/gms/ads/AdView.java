/*
 * Stand-in for the Mobile Ads banner view (no registry here serves the ads SDK): a real View with
 * no ad network behind it, measured as a banner of its AdSize. Each call is logged under the tag "Ads".
 */
package com.google.android.gms.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    private AdSize adSize;
    private String adUnitId;
    private AdListener adListener;

    public AdView(Context context) {
        super(context);
    }

    public void setAdSize(AdSize adSize) {
        this.adSize = adSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = adSize == null ? 0 : Math.round(adSize.getHeight() * getResources().getDisplayMetrics().density);
        setMeasuredDimension(MeasureSpec.getSize(widthMeasureSpec), height);
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }

    public AdListener getAdListener() {
        return adListener;
    }

    public void loadAd(AdRequest request) {
        // Only logs, unlike the real AdView, which requests an ad and reports to its listener.
        Log.i("Ads", "AdView.loadAd " + adUnitId);
    }

    public void pause() {
        Log.i("Ads", "AdView.pause");
    }

    public void resume() {
        Log.i("Ads", "AdView.resume");
    }
}
