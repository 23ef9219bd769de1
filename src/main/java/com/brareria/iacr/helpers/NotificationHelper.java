/*
 * Posts the app's notification, whose tap opens MainActivity, and also acts as a broadcast
 * receiver. scheduleNotification sets a wake-up alarm ten seconds ahead that broadcasts to this
 * class. onReceive then posts a notification with the stop_back text while holding a partial wake
 * lock.
 */
package com.brareria.iacr.helpers;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;

import com.brareria.iacr.R;
import com.brareria.iacr.activities.MainActivity;

public class NotificationHelper extends BroadcastReceiver {


    // utility to pop up a notification
    public static void showNotification(Context context, String message, Bitmap icon) {

// Build the notification
        NotificationCompat.Builder builder =
                new NotificationCompat.Builder(context);
        builder.setSmallIcon(R.drawable.ic_acne_remover);
        // A null icon leaves only the small icon.
        if (icon != null)
            builder.setLargeIcon(icon);
        builder.setContentTitle(context.getString(R.string.app_name));
        builder.setContentText(message);

//An intent to launch the main activity

        Intent openMainIntent = new Intent(context, MainActivity.class);
        builder.setContentIntent(PendingIntent.getActivity(context, 0, openMainIntent, 0));

        NotificationManager notificationManager =
                (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = builder.build();
        notification.tickerText = message;
        // A fixed ID means each call replaces the previous notification instead of adding another.
        int notificationID = 0;
        notificationManager.notify(notificationID, notification);
    }

    @Override
    public void onReceive(Context context, Intent intent) {

        PowerManager pm = (PowerManager) context.getSystemService(Context.POWER_SERVICE);
        // The partial wake lock keeps the CPU running while the notification is built, and is
        // released right after.
        PowerManager.WakeLock wl = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "TAG");
        //Acquire the lock
        wl.acquire();
        showNotification(context, context.getString(R.string.stop_back)  , null);
        //Release the lock
        wl.release();
    }

    public static void scheduleNotification(Context context) {

    AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
    Intent receiverIntent = new Intent(context, NotificationHelper.class);
    // The same request code and intent are used on every call, so the PendingIntent matches
    // earlier ones and the new alarm replaces any older one.
    PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, receiverIntent, 0);

    // setting an alarm replaces any older one using the same pendingIntent
    alarmManager.set(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + 10000, pendingIntent);

    }

}
