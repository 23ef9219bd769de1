/*
 * Stand-in for the ad network's interstitial ad, which is not rebuilt here. It loads and shows
 * nothing: it only logs the ad unit, so that AdHelper's own rules run.
 */
package com.adnetwork;

import android.app.Activity;
import android.util.Log;

public class InterstitialAd {

    private static final String TAG = "InterstitialAd";

    private final String adUnitId;
    private boolean ready;

    public InterstitialAd(Activity activity, String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void load() {
        Log.i(TAG, "load " + adUnitId);
        ready = true;
    }

    public boolean isReady() {
        return ready;
    }

    public void show() {
        Log.i(TAG, "show " + adUnitId);
        ready = false;
    }

    public void destroy() {
        ready = false;
    }
}
