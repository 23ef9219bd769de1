/*
 * Decides when to check for a newer release and prompts the user. checkForUpdate compares the
 * stored last-check time plus the retry interval with the current time. The interval comes from
 * ConfigHelper, with the constructor value as fallback, and the very first call only records the
 * time. When a check is due, an AsyncTask shows a progress dialog, requests missing permissions,
 * compares the installed versionCode with the released version from the config and stores the
 * check time. If a newer version exists, it shows a non-cancelable dialog that opens the market
 * listing or counts a refusal; the check time and reminder count live in default SharedPreferences
 * under package-suffixed keys.
 */
package com.brareria.iacr.helpers;

import static android.Manifest.permission.ACCESS_COARSE_LOCATION;
import static android.Manifest.permission.INTERNET;
import static android.Manifest.permission.WRITE_EXTERNAL_STORAGE;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.util.Log;

import com.brareria.iacr.R;

import java.util.ArrayList;
import java.util.List;

/**
 * Helper class to check and prompt for app updates.
 */

public class UpdateHelper {

    /**
     * Starts from the constructor value; getRetryTime overwrites it whenever the config parameter
     * parses, so a parse failure keeps the last good value.
     */
    private long retryTimeMillis;

    // how many times the user may be reminded to update
    private long maxReminderCount = 3;

    /**
     * Each check tests these permissions and requests the ones not granted.
     */
    private static final List<String> requiredPermissions = new ArrayList<String>();

    static {
        requiredPermissions.add(ACCESS_COARSE_LOCATION);
        requiredPermissions.add(WRITE_EXTERNAL_STORAGE);
        requiredPermissions.add(INTERNET);
    }

    private AppHost iacrApp;
    private final Context appContext;
    private final Activity activity;
    /**
     * Taken from the app at construction; its background load may still be running, so values read
     * later can differ from earlier ones.
     */
    private ConfigHelper configHelper;
    // set by checkForUpdate; true skips the retry interval
    private boolean checkNow;


    public UpdateHelper(Activity activity, long retryTimeMillis, long maxReminderCount) {
        this.activity = activity;
        this.appContext = activity.getApplicationContext();

        iacrApp = ((AppHost) activity.getApplication());
        configHelper = iacrApp.getConfig();

        this.retryTimeMillis = retryTimeMillis;
        this.maxReminderCount = maxReminderCount;
    }


    private long getRetryTime() {
        try {
            // getParam yields "null" for a missing key, which Long.parseLong rejects, so the
            // previous value is returned.
            this.retryTimeMillis = Long.parseLong(configHelper.getParam("PARAM_RETRYTIME_TO_UPDATE"));
        } catch (Exception e) {
            Log.v(logTag, "Error while retrieving the update retry time param : PARAM_RETRYTIME_TO_UPDATE", e);
        }
        return this.retryTimeMillis;
    }

    private long getMaxReminderCount() {
        try {
            this.maxReminderCount = Long.parseLong(configHelper.getParam("PARAM_MAX_UPDATE_REMINDER_COUNT"));
        } catch (Exception e) {
            Log.v(logTag, "Error while retrieving the update max count param : PARAM_MAX_UPDATE_REMINDER_COUNT", e);
        }
        return this.maxReminderCount;
    }

    /**
     * Check if retry time has elapsed, or checkNow is true, and check for update
     */
    public void checkForUpdate(boolean checkNow) {
        this.checkNow = checkNow;

        long lastCheckTime = getLastCheckTime(this.activity);
        boolean showUpdates = true;

        long tryTime = this.getRetryTime();
        long currentTime = System.currentTimeMillis();

        // if we have been checking long ago , get started
        Log.v(logTag, "Last update time = " + lastCheckTime + " retryTime = " + tryTime + " current time = " + currentTime);


        // No stored time reads as 0, so the first call only records the current time and skips the
        // check, even when checkNow is true.
        if (lastCheckTime == 0) {
            saveLastCheckTime(this.activity);
            return;
        }

        // Example: with a last check at T and a retry of 86400000 ms, a check runs once the
        // current time passes T plus one day, or at once when checkNow is set.
        long nextCheckTime = lastCheckTime + tryTime;

        showUpdates = checkNow || nextCheckTime < currentTime;

        Log.v(logTag, "Check for update? " + showUpdates);


        if (showUpdates) {
            Log.v(logTag, "Launching update checker task..");
            // The URL argument is not read by checkInBackground.
            new UpdateHelper.CheckForUpdateTask().execute(new String[]{configHelper.getParam("PARAM_CONFIG_FILE_URL")});
        }
    }


    private class CheckForUpdateTask extends AsyncTask<String, Object, Boolean> {

        ProgressDialog progressDialog;

        @Override
        protected Boolean doInBackground(String... urls) {

            return checkInBackground(urls);

        }

        @Override
        protected void onPostExecute(Boolean updateAvailable) {
            onUpdateChecked(updateAvailable);
        }

        @Override
        protected void onPreExecute() {
            super.onPreExecute();
            // Runs on the main thread before doInBackground and needs the activity to still be
            // showing.
            progressDialog = new ProgressDialog(activity);
            progressDialog.setMessage(appContext.getResources().getString(R.string.check_for_updates));
            progressDialog.show();

        }


        protected Boolean checkInBackground(String... urls) {


            Boolean updateAvailable = false;

            try {

                long lastCheckTime = getLastCheckTime(activity);

                long tryTime = getRetryTime();
                long currentTime = System.currentTimeMillis();

                Log.v(logTag, "Last update time = " + lastCheckTime + " retryTime = " + tryTime + " current time = " + currentTime);

                // Repeats the interval test on the worker thread with the same rule, and checkNow
                // again bypasses it.
                if (!checkNow && lastCheckTime + tryTime > currentTime)
                    return updateAvailable;

                Log.v(logTag, "Checking for update.. Last update time = " + lastCheckTime);
                // collect the permissions that are not granted yet
                List<String> permissionsToRequest = new ArrayList<>();
                for (String permission : requiredPermissions) {
                    if ( !hasPermission(activity, permission) )
                        permissionsToRequest.add(permission);
                }

                if ( !permissionsToRequest.isEmpty() ) {

                    // requestPermissions returns immediately; the check continues without waiting
                    // for the user's answer, and 40 is the request code of that request.
                    ActivityCompat.requestPermissions(activity,
                            permissionsToRequest.toArray(new String[permissionsToRequest.size()]),
                            40);

                }



                Log.v(logTag, "Checking for updates..");
                updateAvailable = isUpdateAvailable();
                // The time is saved whether or not an update was found, but not when an exception
                // is thrown before this line.
                saveLastCheckTime(activity);

            } catch (Exception e) {

                updateAvailable = false;

            }

            return updateAvailable;

        }

        private boolean hasPermission(Context context, String permission) {
            return ContextCompat.checkSelfPermission(context, permission) == PackageManager.PERMISSION_GRANTED;
        }

        protected void onUpdateChecked(Boolean updateAvailable) {

            // Dismissed for every outcome, before any prompt appears.
            if (progressDialog != null)
                progressDialog.dismiss();

            if (updateAvailable) {
                AlertDialog.Builder builder = new AlertDialog.Builder(activity);
                builder.setMessage(R.string.needs_update)
                        .setPositiveButton(R.string.yes, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {
                                Intent gotoPlayStore = new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + appContext.getPackageName()));

                                // The market activity starts only if some app resolves the URI;
                                // otherwise the tap just closes the dialog.
                                if (gotoPlayStore.resolveActivity(activity.getPackageManager()) != null) {
                                    activity.startActivity(gotoPlayStore);
                                }
                                dialog.dismiss();
                            }
                        })
                        .setNegativeButton(R.string.no, new DialogInterface.OnClickListener() {
                            public void onClick(DialogInterface dialog, int id) {

                                // Each refusal increments the stored count until it exceeds the
                                // maximum. With a maximum of 3, refusals move the count from 0 to
                                // 4, and the fifth refusal finishes the activity.
                                if (getReminderCount(activity) > getMaxReminderCount())
                                    activity.finish();
                                else
                                    incrementReminderCount(appContext);
                            }
                        });
                // Not cancelable, so the user must choose yes or no.
                builder.setCancelable(false);
                AlertDialog alertDialog = builder.create();
                alertDialog.show();
            }
        }


    }

    private static String logTag = UpdateHelper.class.getSimpleName();

    // check if there's a newer version on market
    private boolean isUpdateAvailable() {
        try {
            long installedVersion = getInstalledVersionCode(appContext);
            Log.v(logTag, "Current Version = " + installedVersion);
            long networkVersion = getReleasedVersion();
            Log.v(logTag, "Released Version = " + networkVersion);
            // Only a strictly greater released version counts; the -1 that getReleasedVersion
            // returns when offline or on error never does.
            if (installedVersion < networkVersion)
                return true;
        } catch (Exception e) {
            Log.e(logTag, "Error while checking for update", e);
        }
        return false;
    }

    // check if any network is connected
    private boolean isNetworkConnected(Context context) {
        ConnectivityManager cm = (ConnectivityManager)
                context.getSystemService(Context.CONNECTIVITY_SERVICE);

        if (null == cm)
            return false;

        // Every network is listed, and one CONNECTED entry is enough.
        NetworkInfo[] info = cm.getAllNetworkInfo();

        if (info == null)
            return false;

        for (int i = 0; i < info.length; i++) {
            Log.v(logTag, String.valueOf(i));

            if (info[i].getState() == NetworkInfo.State.CONNECTED) {
                Log.v(logTag, "connected!");
                return true;
            }
        }
        return false;
    }

    public static int getInstalledVersionCode(Context context) {
        PackageManager manager = context.getPackageManager();

        // Returned when the package info lookup fails.
        int result = 1;
        try {
            PackageInfo info = manager.getPackageInfo(context.getPackageName(), 0);
            result = info.versionCode;
        } catch (Exception e) {
            Log.e(logTag, "Error while checking for update", e);
        }

        return result;
    }


    // get the absolute, macro version code of an app release
    public long getReleasedVersion() {
        try {
            if (isNetworkConnected(appContext)) {

                String version = configHelper.getParam("PARAM_RELEASED_VERSION_NUM");

                // A non-numeric part throws NumberFormatException, which the catch below turns
                // into -1.
                long deployedVersion = parseVersionCode(version);
                Log.v(logTag, "released version = " + deployedVersion);
                return deployedVersion;
            } else {
                Log.v(logTag, "Not connected!");
            }

        } catch (Exception e) {
            Log.e(logTag, "Error while checking for update", e);
        }

        return -1;
    }

    // get the absolute, macro version code
    private long parseVersionCode(String version) {
        // each dotted part counts 100 times the part after it
        long code = 1;
        // Example: "2.3.4" splits at the last dot into parse("2.3")*100 + 4 = (2*100+3)*100+4 =
        // 20304, while "5" is returned as 5.
        version = version.trim();

        if (version.contains(".")) {
            int lastDotPos = version.lastIndexOf(".");
            String majorNum = version.substring(0, lastDotPos);
            String minorStr = version.substring(lastDotPos + 1);
            code = parseVersionCode(majorNum) * 100;
            code += parseVersionCode(minorStr);
            // total the result over recursively sub versions
        } else
            return Long.parseLong(version);

        return code;
    }


    /**
     * Save the time we last checked for updates.
     */
    private static void saveLastCheckTime(Context context) {

        // Writes under the package-specific key that getLastCheckTime reads with a default of 0.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong(getLastCheckKey(context), System.currentTimeMillis())
                .commit();
    }

    /**
     * The last time we checked for updates.
     *
     * @return 0 if not checked yet, epoch time otherwise
     */
    private static long getLastCheckTime(Context context) {
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(getLastCheckKey(context), 0);
    }

    /**
     * The shared preference key value containing the last time we checked to see if an update needed.
     */
    private static String getLastCheckKey(Context context) {
        // The key is the resource string, then '_', then the package name.
        return context.getString(R.string.preference_last_update_check) + '_' + context.getPackageName();
    }


    //------------------------------------------------
    //  Reminder count update methods

    private static void incrementReminderCount(Context context) {
        // Increment
        long count = getReminderCount(context) + 1;
        // Read, add one and commit synchronously, so the count is stored before the dialog closes.
        PreferenceManager.getDefaultSharedPreferences(context)
                .edit()
                .putLong(getReminderKey(context), count)
                .commit();
    }

    private static long getReminderCount(Context context) {
        // Returns 0 when the user has never been reminded.
        return PreferenceManager.getDefaultSharedPreferences(context).getLong(getReminderKey(context), 0);
    }

    /**
     * The shared preference key value containing the number of times the user has been reminded to update.
     */
    private static String getReminderKey(Context context) {
        return context.getString(R.string.preference_update_reminder) + '_' + context.getPackageName();
    }

}
