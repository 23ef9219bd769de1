/*
 * Holds the app's parameters in one Properties map, filled in three layers. The layers are
 * built-in defaults, then values persisted in the default SharedPreferences, then a remote
 * properties file fetched by an AsyncTask that the constructor starts. If the remote file names a
 * different config URL, that second file is loaded too. On success every known parameter is
 * written back to preferences and becomes the stored layer on the next launch. getParam reads the
 * live map, so callers see remote values only after the background load has finished.
 */
package com.brareria.iacr.helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.preference.PreferenceManager;
import android.text.format.DateUtils;
import android.util.Log;

import com.brareria.iacr.R;

import java.util.Properties;

public class ConfigHelper {

    private static String logTag = ConfigHelper.class.getSimpleName();

    // defaults of the ad and release parameters used in this app
    private static String mopubAdId = "PARAM_MOPUB_AD_ID";
    /**
     * Static, so loadDefaults overwrites it from string resources for every instance.
     */
    private static String admobAdId = "PARAM_MOPUB_AD_ID";
    private final String adProviderId="MOPUB";
    private String releasedVersionNum="1";
    private String retryTimeToAd="3600000";
    private String isAdEnabled = "1";
    private String configKey = "";


    private Context context;
    private Properties params = new Properties();

    // defaults to use if remote config is not reachable or has the params
    private long retryTimeToUpdate = DateUtils.DAY_IN_MILLIS;
    private String configUrl = "https://config.example/app-config.properties";
    private long maxUpdateReminders = 5;

    public ConfigHelper(Context context) {
        this.context = context;
        // Order matters: defaults must already be in params, because readStoredParam falls back to
        // the current map entry for any key that was never stored.
        loadDefaults();
        loadStoredParams();
        // dispatch a task to read the remote config file
        new LoadConfigTask().execute( new String[] { this.configUrl }  );
    }

    public void loadDefaults() {

        mopubAdId = context.getString(R.string.mopub_id);
        admobAdId = context.getString(R.string.admob_id);

        // Numbers are kept as strings, e.g. DAY_IN_MILLIS becomes "86400000", since both
        // Properties and preferences hold text here.
        params.put("PARAM_RETRYTIME_TO_UPDATE", retryTimeToUpdate + "");
        params.put("PARAM_CONFIG_FILE_URL", configUrl);
        params.put("PARAM_MAX_UPDATE_REMINDER_COUNT", maxUpdateReminders + "");

        params.put("PARAM_AD_PROVIDER_ID", adProviderId);
        params.put("PARAM_MOPUB_AD_ID", mopubAdId);
        params.put("PARAM_ADMOB_AD_ID", admobAdId);

        params.put("PARAM_RELEASED_VERSION_NUM", releasedVersionNum);
        params.put("PARAM_RETRY_TIME_TO_AD", retryTimeToAd);
        params.put("PARAM_IS_AD_ENABLED", isAdEnabled);
        params.put("PARAM_CONFIG_KEY", configKey);

    }

    /**
     * Overlays each default with the stored preference under the same key, keeping the default
     * when nothing was stored.
     */
    public void loadStoredParams() {
        // retry time for update
        params.put("PARAM_RETRYTIME_TO_UPDATE", readStoredParam("PARAM_RETRYTIME_TO_UPDATE"));
        params.put("PARAM_CONFIG_FILE_URL", readStoredParam("PARAM_CONFIG_FILE_URL"));
        params.put("PARAM_MAX_UPDATE_REMINDER_COUNT", readStoredParam("PARAM_MAX_UPDATE_REMINDER_COUNT"));

        // these params below can come from the remote properties file.
        params.put("PARAM_AD_PROVIDER_ID", readStoredParam("PARAM_AD_PROVIDER_ID"));
        params.put("PARAM_MOPUB_AD_ID", readStoredParam("PARAM_MOPUB_AD_ID"));
        params.put("PARAM_ADMOB_AD_ID", readStoredParam("PARAM_ADMOB_AD_ID"));
        params.put("PARAM_RELEASED_VERSION_NUM", readStoredParam("PARAM_RELEASED_VERSION_NUM"));
        params.put("PARAM_RETRY_TIME_TO_AD", readStoredParam("PARAM_RETRY_TIME_TO_AD"));
        params.put("PARAM_IS_AD_ENABLED", readStoredParam("PARAM_IS_AD_ENABLED"));
        params.put("PARAM_CONFIG_KEY", readStoredParam("PARAM_CONFIG_KEY"));

    }

    /**
     * Persists only the keys listed here; any other key the remote file adds stays in memory for
     * this run only.
     */
    public void storeAllParams() {
        // retry time for update
        storeParam("PARAM_RETRYTIME_TO_UPDATE", "" + params.get("PARAM_RETRYTIME_TO_UPDATE"));
        storeParam("PARAM_CONFIG_FILE_URL", "" + params.get("PARAM_CONFIG_FILE_URL"));
        storeParam("PARAM_MAX_UPDATE_REMINDER_COUNT", "" + params.get("PARAM_MAX_UPDATE_REMINDER_COUNT"));

        // these params below can come from the remote properties file.
        storeParam("PARAM_AD_PROVIDER_ID", "" + params.get("PARAM_AD_PROVIDER_ID"));
        storeParam("PARAM_MOPUB_AD_ID", "" + params.get("PARAM_MOPUB_AD_ID"));
        storeParam("PARAM_ADMOB_AD_ID", "" + params.get("PARAM_ADMOB_AD_ID"));
        storeParam("PARAM_RELEASED_VERSION_NUM", "" + params.get("PARAM_RELEASED_VERSION_NUM"));
        storeParam("PARAM_RETRY_TIME_TO_AD", "" + params.get("PARAM_RETRY_TIME_TO_AD"));
        storeParam("PARAM_IS_AD_ENABLED", "" + params.get("PARAM_IS_AD_ENABLED"));
        storeParam("PARAM_CONFIG_KEY", "" + params.get("PARAM_CONFIG_KEY"));

    }

    /**
     * if the params store has an updated config file url, read it from there
     * else use the previous one (default or last known updated)
     */
    private String getConfigUrl() {
        // Falls back to the field only when the key is absent from params.
        return params.getProperty("PARAM_CONFIG_FILE_URL", this.configUrl);
    }

    /**
     * used by clients to read any param
     */
    public String getParam(String key) {
        // Concatenation turns a missing key into the text "null" rather than a null reference, so
        // numeric callers must catch the parse failure, as UpdateHelper does.
        return "" + params.get(key);
    }

    // method to update params after loading from the remote config file.
    private void storeParam(String key, String value) {
        Log.d(logTag, "Storing param " + key + " value = " + value);
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        // commit writes synchronously, so storeAllParams performs one blocking write per
        // parameter.
        settings.edit()
                .putString(key, value)
                .commit();
    }

    // method to read a param
    private String readStoredParam(String key) {
        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(context);
        return settings.getString(key, params.getProperty(key));
    }


    // ASYNC TASK TO LOAD THE CONFIG
    private class LoadConfigTask extends AsyncTask<String, Object, Boolean> {

        @Override
        protected Boolean doInBackground(String... urls) {

            // Runs on a worker thread; onPostExecute later runs on the main thread, so preferences
            // are written only after the load completes.
            return loadConfigInBackground(urls);

        }

        @Override
        protected void onPostExecute(Boolean loaded) {
           applyLoadedParams(loaded);
        }

        protected Boolean loadConfigInBackground(String... urls) {


            Boolean isLoaded = false;

            try {

                // The URLs passed to execute are not read; the URL comes from params, which may
                // hold a stored or remote value.
                String fileUrl = getConfigUrl();

                Properties loadedProperties = PropertiesLoader.load(fileUrl);

                // put/update whatever is loaded
                params.putAll(loadedProperties);

                String updatedConfigUrlIfAny = getConfigUrl();
                // If the first file changed PARAM_CONFIG_FILE_URL, the new file is loaded once and
                // overlays the first. A further URL change inside that second file is not
                // followed.
                if (!fileUrl.equals(updatedConfigUrlIfAny)) {
                    Properties updatedFromTmpUrlProps = PropertiesLoader.load(updatedConfigUrlIfAny);
                    params.putAll(updatedFromTmpUrlProps);
                }

                isLoaded = true;
            } catch (Exception e) {
                Log.d(logTag, "Error while reading config parameters from url" + getConfigUrl(), e);
                isLoaded = false;

            }

            return isLoaded;

        }


        protected void applyLoadedParams(Boolean loaded) {
            // Only a load that finished without an exception is persisted.
            if (loaded) {
                    Log.d(logTag, "Storing params retrieved from the config url" + getConfigUrl());
                    storeAllParams();
            }
        }
    }
}
