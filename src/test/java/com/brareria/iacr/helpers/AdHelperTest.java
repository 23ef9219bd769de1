/*
 * Robolectric tests check that AdHelper's ad decisions follow the ad params of the remote config.
 * Each case starts the main activity, feeds a config text and installs a new ConfigHelper on the
 * application. It then builds and loads an AdHelper with a zero interval.
 */
package com.brareria.iacr.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;

import com.brareria.iacr.activities.MainActivity;
import com.brareria.iacr.activities.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class AdHelperTest {

    private MainActivity activity;

    private AdHelper adHelper(String config, long intervalMillis) throws Exception {
        activity = TestSupport.startMain();
        // The config text is set before the ConfigHelper is built, and idle() runs afterwards, so
        // the helper reads the params of this case.
        TestSupport.useConfig(config);
        ((AppHost) activity.getApplication()).setConfig(new ConfigHelper(activity));
        TestSupport.idle();
        AdHelper helper = new AdHelper(activity, intervalMillis, true);
        helper.load();
        return helper;
    }

    @Test
    public void adsFollowTheConfig() throws Exception {
        AdHelper off = adHelper("PARAM_IS_AD_ENABLED=0\n", 0);
        // With ads off, showAd is false, but startWithAd still starts the intent with request code
        // 222.
        assertFalse(off.showAd());
        Intent editor = new Intent(Intent.ACTION_EDIT);
        off.startWithAd(editor, 222);
        assertEquals(222, shadowOf(activity).getNextStartedActivityForResult().requestCode);

        AdHelper on = adHelper("PARAM_IS_AD_ENABLED=1\nPARAM_RETRY_TIME_TO_AD=60000\n", 0);
        assertTrue(on.showAd());
        // With a retry time of 60000 ms, a second call right after the first must wait, so it
        // returns false.
        assertFalse(on.showAd());

        AdHelper unparsable = adHelper("PARAM_IS_AD_ENABLED=1\nPARAM_RETRY_TIME_TO_AD=soon\n", 0);
        // A retry time that is not a number is expected to impose no wait, so both calls return
        // true.
        assertTrue(unparsable.showAd());
        assertTrue(unparsable.showAd());
    }
}
