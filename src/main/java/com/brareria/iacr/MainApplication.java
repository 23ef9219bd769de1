/*
 * Application object that hands Adobe auth credentials, one analytics tracker and one config
 * helper to the rest of the app through AppHost. Activities cast getApplication() to AppHost and
 * call trackAction or setScreenName. Both go through the lazily built tracker, and any tracking
 * failure is logged and swallowed so that screens never see it. The config helper is also built on
 * first use and can be swapped with setConfig.
 */
package com.brareria.iacr;

import android.support.multidex.MultiDexApplication;
import android.util.Log;

import com.adobe.creativesdk.aviary.IAdobeAuthRedirectCredentials;
import com.adobe.creativesdk.foundation.auth.IAdobeAuthClientCredentials;
import com.brareria.iacr.helpers.AppHost;
import com.brareria.iacr.helpers.ConfigHelper;
import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

public class MainApplication
        extends MultiDexApplication
        implements IAdobeAuthRedirectCredentials, IAdobeAuthClientCredentials, AppHost {
    private static String tag =  MainApplication.class.getSimpleName();
    private Tracker tracker;
    ConfigHelper configHelper;

    @Override
    public String getClientID() {
        return "YOUR_ADOBE_CLIENT_ID";
    }

    @Override
    public String getClientSecret() {
        return "YOUR_ADOBE_CLIENT_SECRET";
    }

    @Override
    public String getRedirectUri() {
        return "YOUR_ADOBE_REDIRECT_URI";
    }


    /**
     * Synchronized so that two threads racing on the first call build only one tracker. If
     * building it throws, the exception is dropped and the field stays null, so every later call
     * tries again and callers must check for null.
     */
    @Override
    public synchronized Tracker getTracker() {
        if (tracker == null) {
            try {
                GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
                String globalTrackerId = getApplicationContext().getString(R.string.global_tracker);
                tracker = analytics.newTracker(globalTrackerId);
                tracker.enableAdvertisingIdCollection(true);
            } catch (Exception e) {
            }
        }
        return tracker;
    }

    @Override
    public void trackAction(String action) {
        try {
            Log.v(tag, "Tracing action " + action);
            // getTracker is called twice, but after the first call it returns the cached field, so
            // both calls reach the same tracker.
            if (getTracker() !=null) {
                getTracker().send(new HitBuilders.EventBuilder().setCategory("Action").setAction(action).build());
            }
        } catch (Exception e) {
            Log.v(tag, "Error while tracing action " + action, e);
        }
    }

    /**
     * Sends a screen view for the given name. Never throws, like trackAction.
     */
    @Override
    public void setScreenName(String screenName) {
        try {
            Log.v(tag, "Tracing screen " + screenName);
            if (getTracker() != null) {
                getTracker().setScreenName(screenName);
                getTracker().send(new HitBuilders.ScreenViewBuilder().build());
            }
        } catch (Exception e) {
            Log.v(tag, "Error while tracing screen " + screenName, e);
        }
    }

    /**
     * Not synchronized, unlike getTracker. If setConfig(null) is called, the next call here builds
     * a fresh helper from the application context.
     */
    @Override
    public ConfigHelper getConfig() {
        if (configHelper == null) {
            configHelper = new ConfigHelper(getApplicationContext());
        }
        return configHelper;
    }

    @Override
    public void setConfig(ConfigHelper configHelper) {
        this.configHelper = configHelper;
    }

}
