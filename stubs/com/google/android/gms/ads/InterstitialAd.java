// A plain local stand-in for an interstitial ad whose ad never loads, used by this project's tests and start;
// not the real SDK.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
    private String adUnitId;
    private AdListener adListener;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    /** Never loads anything. */
    public void loadAd(AdRequest request) {
    }

    /** Always false: the ad never loads. */
    public boolean isLoaded() {
        return false;
    }

    /** Nothing to show, since the ad never loads. */
    public void show() {
    }

    public void setAdListener(AdListener adListener) {
        this.adListener = adListener;
    }
}
