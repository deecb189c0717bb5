package com.evtaria.sensor.service;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.os.SystemClock;
import android.text.TextUtils;

import com.evtaria.http.RestClient;
import com.evtaria.util.Logger;

import org.json.JSONObject;

/**
 * The SDK's preferences, kept in one SharedPreferences file, and the steps that act on them:
 * registration state, the pending device-info push, the sensor switches and the service start.
 */
public final class SensorPrefs {

    public static final String EVENT_STOPPED = "service stopped";

    static final String TAG = SensorPrefs.class.getSimpleName();

    private static final String PREFS_NAME = "com.evtaria.sensor";

    /** Manifest meta-data of the host app that holds the server address */
    private static final String SERVER_URL_KEY = "com.evtaria.SERVER_URL";

    /** The server address, given by RestClient.configure */
    public static String serverUrl;

    /** The profile last loaded by UserProfileLoader */
    static JSONObject profileData;

    /** Kept for the repeating upload alarm, which is rescheduled without a context */
    private static Context appContext;

    private SensorPrefs() {
    }

    private static SharedPreferences prefs(Context context) {
        return context.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
    }

    public static boolean contains(Context context, String key) {
        return prefs(context).contains(key);
    }

    public static String getString(Context context, String key) {
        return prefs(context).getString(key, null);
    }

    public static void setString(Context context, String key, String value) {
        // apply writes to disk later, but the new value is readable at once from this process.
        prefs(context).edit().putString(key, value).apply();
    }

    public static int getInt(Context context, String key, int defaultValue) {
        return prefs(context).getInt(key, defaultValue);
    }

    public static void setInt(Context context, String key, int value) {
        prefs(context).edit().putInt(key, value).apply();
    }

    public static long getLong(Context context, String key, long defaultValue) {
        return prefs(context).getLong(key, defaultValue);
    }

    public static void setLong(Context context, String key, long value) {
        prefs(context).edit().putLong(key, value).apply();
    }

    public static boolean getBoolean(Context context, String key, boolean defaultValue) {
        return prefs(context).getBoolean(key, defaultValue);
    }

    public static void setBoolean(Context context, String key, boolean value) {
        prefs(context).edit().putBoolean(key, value).apply();
    }

    public static void removeValue(Context context, String key) {
        prefs(context).edit().remove(key).apply();
    }

    public static void clearPreferences(Context context) {
        // This removes the token too, so the device then counts as unregistered.
        prefs(context).edit().clear().apply();
    }

    /* REGISTRATION */

    public static String getApiKey(Context context) {
        return getString(context, "api_key");
    }

    public static String getAccessToken(Context context) {
        return getString(context, "access_token");
    }

    public static void saveAccessToken(Context context, String token) {
        setString(context, "access_token", token);
    }

    public static boolean isRegistered(Context context) {
        // Registration rests only on a stored token, whatever its value.
        return getAccessToken(context) != null;
    }

    /**
     * Drops the stored credentials, so that the next PGAgent start registers again.
     */
    public static void resetRegistration(Context context) {
        // Only the token goes; api key, username and password stay, so fetchToken can still log in
        // again.
        removeValue(context, "access_token");
    }

    /**
     * Logs in again with the stored username and password. Blocking.
     */
    public static void fetchToken(Context context) {
        try {
            String token = RestClient.login(getApiKey(context), getString(context, "username"),
                    getString(context, "password"));
            // A null or empty login result leaves the old token in place, so a failed login never
            // unregisters the device.
            if (!TextUtils.isEmpty(token)) {
                saveAccessToken(context, token);
            }
        } catch (Exception e) {
            // Failures are only logged; the caller cannot tell a failed login from a successful
            // one.
            Logger.INSTANCE.debug(TAG, "Fetching token failed: " + e.getMessage());
        }
    }

    public static String getDeviceId(Context context) {
        return getString(context, "device_id");
    }

    public static String getDeviceIdType(Context context) {
        return getString(context, "device_id_type");
    }

    public static void setDeviceId(Context context, String deviceId, String type) {
        setString(context, "device_id", deviceId);
        setString(context, "device_id_type", type);
    }

    /* DEVICE INFO */

    /**
     * Sets the pending device-info push: 1 user creation, 2 server trigger, 3 OS update,
     * 4 SDK update, 5 data change.
     */
    public static void scheduleDeviceInfoPush(Context context, int reason) {
        // Only one reason is kept; a later call overwrites any pending one.
        setInt(context, "send_device_info", reason);
    }

    /**
     * The server took the device info: nothing is pending, and events may be uploaded.
     */
    public static void clearPendingDeviceInfo(Context context) {
        // 0 means no push is pending.
        setInt(context, "send_device_info", 0);
        setBoolean(context, "device_info_sent", true);
    }

    public static boolean isDeviceInfoSent(Context context) {
        return getBoolean(context, "device_info_sent", false);
    }

    /* SENSORS */

    public static boolean isLocationTrackingAvailable(Context context) {
        return getBoolean(context, "LOCATION_TRACKING_AVAILABLE", false);
    }

    public static void setLocationTrackingAvailable(Context context, boolean available) {
        setBoolean(context, "LOCATION_TRACKING_AVAILABLE", available);
    }

    public static boolean isAppScanningAvailable(Context context) {
        return getBoolean(context, "APP_SCANNING_AVAILABLE", false);
    }

    public static void setAppScanningAvailable(Context context, boolean available) {
        setBoolean(context, "APP_SCANNING_AVAILABLE", available);
    }

    public static boolean isFbConnectAvailable(Context context) {
        return getBoolean(context, "FB_CONNECT_AVAILABLE", false);
    }

    public static void setFbConnectAvailable(Context context, boolean available) {
        setBoolean(context, "FB_CONNECT_AVAILABLE", available);
    }

    public static boolean isLocationTracking(Context context) {
        // Tracking switches default to on; the availability flags above default to off.
        return getBoolean(context, "location_tracking", true);
    }

    public static void setLocationTracking(Context context, boolean enabled) {
        setBoolean(context, "location_tracking", enabled);
    }

    public static boolean isAppScanning(Context context) {
        return getBoolean(context, "app_scanning", true);
    }

    public static void setAppScanning(Context context, boolean enabled) {
        setBoolean(context, "app_scanning", enabled);
    }

    /**
     * Facebook is on once its sign-in reached the server.
     */
    public static boolean isFbEnabled(Context context) {
        return getBoolean(context, "fb_enabled", false);
    }

    public static void setFbEnabled(Context context, boolean enabled) {
        setBoolean(context, "fb_enabled", enabled);
    }

    public static boolean isFbDataFetched(Context context) {
        return getBoolean(context, "fb_data_fetched", false);
    }

    public static void clearFbSession(Context context) {
        // Only the fetched flag is dropped; fb_enabled stays as it was.
        removeValue(context, "fb_data_fetched");
    }

    /* EVENTS AND PROFILE */

    /**
     * The id of the last event the server took.
     */
    public static void saveLogId(Context context, int id) {
        setInt(context, "last_log_id", id);
    }

    public static JSONObject getProfile() {
        // Null until UserProfileLoader has loaded a profile.
        return profileData;
    }

    /* SERVER AND SERVICE */

    /**
     * The server address the host app gives in its manifest, as meta-data named
     * com.evtaria.SERVER_URL.
     */
    public static String getServerUrl(Context context) {
        try {
            ApplicationInfo info = context.getPackageManager()
                    .getApplicationInfo(context.getPackageName(), PackageManager.GET_META_DATA);
            // A manifest with no meta-data at all gives null, the same as a missing key.
            return info.metaData == null ? null : info.metaData.getString(SERVER_URL_KEY);
        } catch (PackageManager.NameNotFoundException e) {
            return null;
        }
    }

    public static String buildUrl(String path) {
        // serverUrl must be set first; no separator is added between it and path.
        return serverUrl + path;
    }

    /**
     * A registered device runs the service and the repeating upload.
     */
    public static void onRegistered(Context context) {
        // The application context is held rather than the caller's, so a static field does not
        // keep an Activity alive.
        appContext = context.getApplicationContext();
        context.startService(new Intent(context, SensorService.class));
        scheduleRepeatingAlarm();
    }

    /**
     * At boot: the service runs again for a registered device.
     */
    public static void initialize(Context context) {
        if (isRegistered(context)) {
            onRegistered(context);
        }
    }

    /**
     * Starts the service every getUploadFrequency() seconds; each start uploads the stored events.
     */
    public static void scheduleRepeatingAlarm() {
        // Nothing is scheduled until onRegistered has stored a context.
        if (appContext == null) {
            return;
        }
        // getUploadFrequency() is in seconds and AlarmManager takes milliseconds, so 900 s becomes
        // 900000 ms, used both as the first delay and as the repeat interval.
        long interval = EventLogManager.INSTANCE.getUploadFrequency() * 1000;
        // The same request code 0 and the same service Intent give back the same PendingIntent
        // each time, so rescheduling replaces the earlier alarm instead of adding a second one.
        PendingIntent upload = PendingIntent.getService(appContext, 0,
                new Intent(appContext, SensorService.class),
                PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
        AlarmManager alarmManager = (AlarmManager) appContext.getSystemService(Context.ALARM_SERVICE);
        // ELAPSED_REALTIME counts from boot and does not wake a sleeping device; such alarms are
        // gone after a reboot, which is why initialize runs at boot.
        alarmManager.setRepeating(AlarmManager.ELAPSED_REALTIME, SystemClock.elapsedRealtime() + interval,
                interval, upload);
    }
}
