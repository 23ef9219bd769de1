package com.brareria.iacr.helpers;

import android.app.Activity;
import android.content.Intent;
import android.util.Log;

import com.adnetwork.InterstitialAd;

/**
 * Shows interstitial ads as the config kept by ConfigHelper says: PARAM_IS_AD_ENABLED ("1" is
 * on), PARAM_AD_PROVIDER_ID (MOPUB or the other provider) with its ad unit, and
 * PARAM_RETRY_TIME_TO_AD, the least time between two ads.
 */
public class AdHelper {

    private static String logTag = AdHelper.class.getSimpleName();

    private final Activity activity;
    // the caller's own switch; ads show only when it and the config both say on
    private final boolean enabled;

    /**
     * Seeded from the constructor. getRetryTime overwrites it with the config value whenever that
     * parses.
     */
    private long retryTimeMillis;
    private long lastShownTime = 0;
    private InterstitialAd interstitial;

    public AdHelper(Activity activity, long retryTimeMillis, boolean enabled) {
        this.activity = activity;
        this.retryTimeMillis = retryTimeMillis;
        this.enabled = enabled;
    }

    // read on every call, since the remote config may replace the params meanwhile
    private ConfigHelper getConfig() {
        return ((AppHost) activity.getApplication()).getConfig();
    }

    private boolean isAdEnabled() {
        // Only the exact string "1" turns ads on, and a missing param means off.
        return enabled && "1".equals(getConfig().getParam("PARAM_IS_AD_ENABLED"));
    }

    private String getAdUnitId() {
        ConfigHelper config = getConfig();
        // Any other or missing provider falls back to the AdMob unit.
        if ("MOPUB".equals(config.getParam("PARAM_AD_PROVIDER_ID")))
            return config.getParam("PARAM_MOPUB_AD_ID");
        return config.getParam("PARAM_ADMOB_AD_ID");
    }

    private long getRetryTime() {
        // A missing or non-numeric param throws, and the last value that parsed is kept.
        try {
            this.retryTimeMillis = Long.parseLong(getConfig().getParam("PARAM_RETRY_TIME_TO_AD"));
        } catch (Exception e) {
            Log.v(logTag, "Error while retrieving the ad retry time param : PARAM_RETRY_TIME_TO_AD", e);
        }
        return this.retryTimeMillis;
    }

    /**
     * Prepares an interstitial for the configured ad unit, when ads are on.
     */
    public void load() {
        if (!isAdEnabled())
            return;
        // The previous interstitial is released before it is replaced.
        destroy();
        interstitial = new InterstitialAd(activity, getAdUnitId());
        interstitial.load();
    }

    // the periodic helper prepares its first ad the same way
    public void start() {
        load();
    }

    /**
     * Shows the prepared ad when ads are on, it is ready and the least time has passed since the
     * last one, then prepares the next. Returns whether an ad was shown.
     */
    public boolean showAd() {
        if (!isAdEnabled() || interstitial == null || !interstitial.isReady())
            return false;
        long currentTime = System.currentTimeMillis();
        // lastShownTime starts at 0, so the first ready ad passes this check.
        if (currentTime - lastShownTime < getRetryTime())
            return false;
        interstitial.show();
        // The time is taken before show, so the gap counts from the moment show began.
        lastShownTime = currentTime;
        load();
        return true;
    }

    public void onPhotoCaptured() {
        showAd();
    }

    /**
     * Shows an ad when one is due, and always starts the intent for result.
     */
    public void startWithAd(Intent intent, int requestCode) {
        showAd();
        // Runs whether or not an ad was shown.
        activity.startActivityForResult(intent, requestCode);
    }

    public void destroy() {
        if (interstitial != null) {
            interstitial.destroy();
            interstitial = null;
        }
    }
}
