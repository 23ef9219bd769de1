package com.brareria.iacr.helpers;

import com.google.android.gms.analytics.Tracker;

/**
 * What the activities and helpers need from the application: analytics and the shared
 * ConfigHelper. MainApplication implements it.
 */
public interface AppHost {

    Tracker getTracker();

    void trackAction(String action);

    void setScreenName(String screenName);

    /**
     * The config can be replaced through setConfig, so callers read it each time.
     */
    ConfigHelper getConfig();

    void setConfig(ConfigHelper configHelper);
}
