/*
 * The tests drive MainActivity with a config that announces release 1.2 and read the default
 * shared preferences it writes to. Each case then answers the AlertDialog that appears. The two
 * preference keys hold the time of the last check and the count of declined prompts, and each test
 * sets or reads them.
 */
package com.brareria.iacr.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.v7.app.AlertDialog;

import com.brareria.iacr.activities.MainActivity;
import com.brareria.iacr.activities.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/**
 * The update check that the main screen starts.
 */
@RunWith(RobolectricTestRunner.class)
public class UpdateHelperTest {

    /**
     * The keys must match those the activity writes, or the assertions read defaults of 0.
     */
    private static final String LAST_CHECK = "last_update_check_com.brareria.iacr";
    private static final String REMINDERS = "update_reminder_count_com.brareria.iacr";

    private final SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(TestSupport.context());

    private MainActivity startWithNewerRelease() throws Exception {
        // A stored last-check time of 1 means this is not a first run, and the test expects the
        // update dialog to appear.
        preferences.edit().putLong(LAST_CHECK, 1).commit();
        TestSupport.useConfig("PARAM_RELEASED_VERSION_NUM=1.2\n");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        TestSupport.idle();
        return activity;
    }

    private void answer(int button) {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The latest dialog must be a showing AlertDialog before its button is clicked.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(button).performClick();
        TestSupport.idle();
    }

    @Test
    public void firstRunOnlyRecordsTheTime() throws Exception {
        // With no stored last-check time, starting records a time and shows no update dialog.
        TestSupport.startMain();
        assertTrue(preferences.getLong(LAST_CHECK, 0) > 0);
        assertFalse(ShadowDialog.getLatestDialog() instanceof AlertDialog);
    }

    @Test
    public void declinesAreCountedUntilTheMaximum() throws Exception {
        MainActivity activity = startWithNewerRelease();
        answer(AlertDialog.BUTTON_NEGATIVE);
        // A decline raises the reminder count from 0 to 1 and leaves the activity running.
        assertEquals(1, preferences.getLong(REMINDERS, 0));
        assertFalse(activity.isFinishing());

        // With 6 declines already stored, one more decline makes the activity finish.
        preferences.edit().putLong(REMINDERS, 6).commit();
        activity = startWithNewerRelease();
        answer(AlertDialog.BUTTON_NEGATIVE);
        assertTrue(activity.isFinishing());
    }

    @Test
    public void acceptingOpensTheStore() throws Exception {
        Intent market = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.brareria.iacr"));
        // The market intent is registered with TestSupport before start, so the store link has a
        // handler when the positive button is clicked.
        TestSupport.handle(market);
        MainActivity activity = startWithNewerRelease();
        answer(AlertDialog.BUTTON_POSITIVE);
        // filterEquals compares action, data, type, class and categories, not extras.
        assertTrue(market.filterEquals(shadowOf(activity).getNextStartedActivity()));
    }
}
