package com.brareria.iacr.activities;

import static org.robolectric.Shadows.shadowOf;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.preference.PreferenceManager;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;

/**
 * Shared steps of the tests: a local config file in place of the remote one, an app that
 * handles an intent, and AsyncTasks run to their end.
 */
public final class TestSupport {

    public static Context context() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Writes a properties file and stores its URL as PARAM_CONFIG_FILE_URL, so ConfigHelper reads
     * it instead of the network. Also runs AsyncTasks on the calling thread from now on.
     */
    public static String useConfig(String properties) throws IOException {
        // From here on AsyncTasks run inline on the calling thread, so results are there when the
        // call returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        File file = File.createTempFile("config", ".properties");
        try (FileWriter writer = new FileWriter(file)) {
            writer.write(properties);
        }
        // A file: URI, which java.net.URL can open like a remote one.
        String url = file.toURI().toString();
        storeParam("PARAM_CONFIG_FILE_URL", url);
        return url;
    }

    public static void storeParam(String key, String value) {
        // commit writes at once, so the value is stored before any activity reads it.
        PreferenceManager.getDefaultSharedPreferences(context()).edit().putString(key, value).commit();
    }

    public static String storedParam(String key) {
        return PreferenceManager.getDefaultSharedPreferences(context()).getString(key, null);
    }

    public static MainActivity startMain() throws IOException {
        useConfig("");
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        // Runs work the setup posted to the main looper.
        idle();
        return activity;
    }

    // registers an app that answers the intent
    public static void handle(Intent intent) {
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        // Made-up names; the entry only needs to resolve the intent.
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Handler";
        shadowOf(context().getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    /**
     * The device's media scanner, which Android asks to turn the camera's file:// output into a
     * content URI for apps that target an SDK below 30. Its rows have no DATA column, as with
     * some providers.
     */
    public static class MediaScanner extends ContentProvider {
        /**
         * Static so a test can check, after the activity used it, the cursor the last query
         * returned.
         */
        static Cursor queried;

        public static void install() {
            Robolectric.setupContentProvider(MediaScanner.class, "media");
        }

        @Override
        public Bundle call(String method, String arg, Bundle extras) {
            Bundle out = new Bundle();
            // Every call answers with the same content URI, whatever the file.
            out.putParcelable(Intent.EXTRA_STREAM, Uri.parse("content://media/external/images/media/1"));
            return out;
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Only an _id column, so code that wants DATA finds none.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id"});
            cursor.addRow(new Object[]{1});
            return queried = cursor;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }

    public static void idle() {
        // Runs every task on the main looper that is due now.
        shadowOf(Looper.getMainLooper()).idle();
    }
}
