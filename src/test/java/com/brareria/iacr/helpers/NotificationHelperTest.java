/*
 * A Robolectric test walks MainActivity through setup, pause and stop, then inspects the alarm
 * that leaving the screen schedules. The alarm's PendingIntent targets the NotificationHelper
 * receiver. Because Robolectric does not fire alarms, the test hands that saved intent to
 * onReceive itself. The receiver must post exactly one notification with the stop_back text, and
 * tapping it must open MainActivity.
 */
package com.brareria.iacr.helpers;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.brareria.iacr.R;
import com.brareria.iacr.activities.MainActivity;
import com.brareria.iacr.activities.TestSupport;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlarmManager;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NotificationHelperTest {

    @Test
    public void leavingTheAppSchedulesTheReminderThatOpensIt() throws Exception {
        Context context = TestSupport.context();
        TestSupport.useConfig("");
        // The time is taken before the activity starts, so the trigger time has a lower bound.
        long before = System.currentTimeMillis();
        Robolectric.buildActivity(MainActivity.class).setup().pause().stop();

        AlarmManager alarms = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        ShadowAlarmManager.ScheduledAlarm alarm = shadowOf(alarms).getNextScheduledAlarm();
        // The reminder is due 10000 ms after leaving. If before is 1000 and the check runs at
        // 1050, the trigger time must fall in 11000..11050.
        assertTrue(alarm.triggerAtTime >= before + 10000 && alarm.triggerAtTime <= System.currentTimeMillis() + 10000);
        assertEquals(NotificationHelper.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());

        new NotificationHelper().onReceive(context, shadowOf(alarm.operation).getSavedIntent());
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        List<Notification> posted = shadowOf(manager).getAllNotifications();
        assertEquals(1, posted.size());
        // The text must be the one from the app's resources, so a change to the string resource
        // keeps this test passing.
        assertEquals(context.getString(R.string.stop_back), shadowOf(posted.get(0)).getContentText());
        assertEquals(MainActivity.class.getName(),
                shadowOf(posted.get(0).contentIntent).getSavedIntent().getComponent().getClassName());
    }
}
