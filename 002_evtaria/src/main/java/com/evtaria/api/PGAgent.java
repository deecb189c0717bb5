package com.evtaria.api;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Pair;

import com.evtaria.convert.DeviceUtils;
import com.evtaria.convert.Logger;
import com.evtaria.data.DataManager;
import com.evtaria.http.HttpResponse;
import com.evtaria.http.RestClient;
import com.evtaria.plugin.Sensor;
import com.evtaria.sensor.service.EventLogManager;
import com.evtaria.sensor.service.SensorRegistry;
import com.evtaria.sensor.service.SensorServiceUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.Map;

import org.apache.http.NoHttpResponseException;
import org.json.JSONException;
import org.json.JSONObject;

public class PGAgent {

    public static final int NONE = 0;
    public static final int LOCATION = 1;
    public static final int APP = 1 << 1;
    public static final int FACEBOOK = 1 << 2;

    public static final String ACTION_USER_PROFILE_AVAILABLE = "com.evtaria.USER_PROFILE_AVAILABLE";

    static final String logTag = PGAgent.class.getSimpleName();


    protected static Application application;
    static boolean locationTrackingAvailable = true;
    static boolean facebookAvailable = true;
    static boolean appScanningAvailable = true;
    static boolean registered = true;
    private static Map<String, Pair<Long, Map<String, String>>> timedEvents;
    private static long continueSessionMillis = 1000 * 10;
    private static long sessionStartTime;
    private static CountDownTimer sessionTimer;
    static LinkedList<Context> activeContexts;
    private static boolean sessionEnded = false;
    static boolean disabled = false;

    public static interface PGUserProfileCallback {
        public void onUserProfileLoaded(JSONObject userProfile, int httpStatus, String httpStatusDescription);
    }

    public static void init(Application app, String apiKey, int sensorFlags, boolean debug) {

        if(DeviceUtils.hasDebugSettings(app)){
            if (!SensorServiceUtils.contains(app, "FB_CONNECT_AVAILABLE")) {
                facebookAvailable = (sensorFlags & FACEBOOK) > 0;
            } else {
                facebookAvailable = SensorServiceUtils.isFbConnectAvailable(app);
            }

            if (!SensorServiceUtils.contains(app, "LOCATION_TRACKING_AVAILABLE")) {
                locationTrackingAvailable = (sensorFlags & LOCATION) > 0;
            } else {
                locationTrackingAvailable = SensorServiceUtils.isLocationTrackingAvailable(app);
            }

            if (!SensorServiceUtils.contains(app, "APP_SCANNING_AVAILABLE")) {
                appScanningAvailable = (sensorFlags & APP) > 0;
            } else {
                appScanningAvailable = SensorServiceUtils.isAppScanningAvailable(app);
            }
        } else {
            if (sensorFlags == NONE) {
                facebookAvailable = false;
                locationTrackingAvailable = false;
                appScanningAvailable = false;
            } else {
                locationTrackingAvailable = (sensorFlags & LOCATION) > 0;
                appScanningAvailable = (sensorFlags & APP) > 0;
                facebookAvailable = (sensorFlags & FACEBOOK) > 0;
            }
        }

        PGAgent.sensorFlags = sensorFlags;

        // The rest of the setup runs once the advertising id has been fetched
        DeviceUtils.fetchAdvertisingId(app, new PGAgentInitCallback(app, apiKey, debug));
    }

    public static void startSession(Context context) {
        if (sessionEnded || activeContexts == null || disabled) {
            return;
        }

        activeContexts.add(context);
        if (EventLogManager.INSTANCE.getSession() == null) {
            sessionStartTime = Calendar.getInstance().getTimeInMillis();
            final String sessionId = DeviceUtils.randomUuid();
            Logger.INSTANCE.debug("", "SESSION_START_EVENT_" + sessionId);
            EventLogManager.INSTANCE.setSession(sessionId);
            EventLogManager.INSTANCE.logSessionEvent(1, "com.evtaria.session", null, 0);
        } else {
            if (sessionTimer != null) {
                sessionTimer.cancel();
                sessionTimer = null;
            }
        }
    }

    public static void endSession(Context context) {
        if (activeContexts == null || disabled) {
            return;
        }

        activeContexts.removeLastOccurrence(context);
        if (activeContexts.size() == 0) {
            sessionTimer = new CountDownTimer(continueSessionMillis, 100) {

                @Override
                public void onTick(long arg0) {
                }

                @Override
                public void onFinish() {
                    int sessionLength =
                            (int) (Calendar.getInstance().getTimeInMillis() - sessionStartTime) / 1000;
                    Logger.INSTANCE.debug("", "SESSION_END_EVENT_" + EventLogManager.INSTANCE.getSession());
                    EventLogManager.INSTANCE
                            .logSessionEvent(2, "com.evtaria.session", null, sessionLength);
                    EventLogManager.INSTANCE.setSession((String) null);
                }
            }.start();

        }
    }

    public static void setContinueSessionMillis(long continueSession) {
        continueSessionMillis = Math.max(5 * 1000, continueSession);
    }

    public static void logEvent(String eventName) {
        logEvent(eventName, (Map<String, String>) null, false);
    }

    public static void logEvent(String eventName, Map<String, String> eventProperties) {
        logEvent(eventName, eventProperties, false);
    }

    public static void logEvent(String eventName, boolean timedEvent) {
        logEvent(eventName, null, timedEvent);
    }

    public static void logEvent(String eventName, Map<String, String> eventProperties, boolean timedEvent) {

        if (eventName == null || eventName.isEmpty() || disabled) {
            return;
        }

        if (timedEvent) {
            Logger.INSTANCE.debug("", "SESSION_START_EVENT_" + eventName);
        } else {
            Logger.INSTANCE.debug("", "SESSION_CLICK_EVENT_" + eventName);
        }

        if (timedEvent) {

            if (timedEvents == null) {
                timedEvents = new HashMap<String, Pair<Long, Map<String, String>>>();
            }

            long time = Calendar.getInstance().getTimeInMillis();
            timedEvents.put(eventName, Pair.create(time, eventProperties));

        } else {
            if (EventLogManager.INSTANCE.getSession() == null) {
                String session = DeviceUtils.randomUuid();
                long t1 = System.currentTimeMillis();
                EventLogManager.INSTANCE.logEvent(session, 1, "com.evtaria.session", null, 0);
                EventLogManager.INSTANCE
                        .logEvent(session, 3, eventName,
                                (eventProperties == null || eventProperties.size() > 10) ? null : eventProperties, 0);
                int sessionLength = (int) (System.currentTimeMillis() - t1) / 1000;
                EventLogManager.INSTANCE
                        .logEvent(session, 2, "com.evtaria.session", null, sessionLength);

            } else {

                EventLogManager.INSTANCE
                        .logSessionEvent(3, eventName,
                                (eventProperties == null || eventProperties.size() > 10) ? null : eventProperties, 0);
            }
        }
    }

    public static void endTimedEvent(String eventName) {

        if (eventName == null || eventName.isEmpty() || timedEvents == null) {
            return;
        }
        Logger.INSTANCE.debug("", "SESSION_LOG_END_TIMED_EVENT_" + eventName);

        Pair<Long, Map<String, String>> eventDuration = timedEvents.remove(eventName);
        if (eventDuration == null) {
            return;
        }

        int durationSeconds = (int) (Calendar.getInstance().getTimeInMillis() - eventDuration.first) / 1000;
        Map<String, String> eventProperties = eventDuration.second;

        if (EventLogManager.INSTANCE.getSession() == null) {

            String session = DeviceUtils.randomUuid();
            long t1 = System.currentTimeMillis();
            EventLogManager.INSTANCE.logEvent(session, 1, "com.evtaria.session", null, 0);
            EventLogManager.INSTANCE
                    .logEvent(session, 4, eventName,
                            (eventProperties == null || eventProperties.size() > 10) ? null : eventProperties, durationSeconds);

            int sessionLength = (int) (System.currentTimeMillis() - t1) / 1000;
            EventLogManager.INSTANCE
                    .logEvent(session, 2, "com.evtaria.session", null, sessionLength);

        } else {

            EventLogManager.INSTANCE
                    .logSessionEvent(4, eventName,
                            (eventProperties == null || eventProperties.size() > 10) ? null : eventProperties, durationSeconds);
        }

    }

    public static void shareFBToken(String fbToken, ArrayList<String> permissions) {
        if (fbToken == null || "".equals(fbToken) || permissions == null || SensorServiceUtils.isOptedOut(application) || !facebookAvailable) {
            return;
        }
        Sensor facebookSensor = SensorRegistry.INSTANCE.findByType(4);
        if (facebookSensor != null) {
            Bundle extras = new Bundle();
            extras.putString("token", fbToken);
            extras.putStringArrayList("permissions", permissions);
            facebookSensor.processCommand("fb_fetchdata", null, extras, null);
        }
    }

    public static void reRegister() {
        String apiKey = SensorServiceUtils.getApiKey(application);
        String username = SensorServiceUtils.getString(application, "username");
        String password = SensorServiceUtils.getString(application, "password");
        Logger.INSTANCE.log(logTag, "Registering...");
        RestClient.registerUser(apiKey, username, password);

        JSONObject response;

        try {
            Logger.INSTANCE.log(logTag, "Authenticating...");
            response = parseResponse(RestClient.loginRaw(apiKey, username, password));
            String accessToken = response.optString("access_token");
            if (!TextUtils.isEmpty(accessToken)) {
                SensorServiceUtils.saveToken(application, accessToken);
            }
        } catch (PGException e) {
            Logger.INSTANCE.log(logTag, "Authentication error : " + e.getMessage());
            e.printStackTrace();
        } catch (IOException e) {
            Logger.INSTANCE.log(logTag, "Authentication error : " + e.getMessage());
            e.printStackTrace();
        }

    }

    private static JSONObject parseResponse(HttpResponse response)
            throws PGException, IOException {
        JSONObject json;
        try {
            if (response != null) {

                String result = response.getBodyText();
                if (response.getStatusCode() >= 400) {
                    if (result != null) {
                        JSONObject o = new JSONObject(result);
                        if (o.has("error")) {
                            o.toString();
                            throw new PGException(o.optString("error_description"),
                                    Integer.parseInt(o.optString("error")));
                        }
                        throw new IOException("Server Error");
                    } else {
                        throw new IOException("Server Error");
                    }
                } else if (result != null && result.length() != 0) {
                    String trimedResult = result.trim();
                    if (!trimedResult.startsWith("{")) {
                        if (trimedResult.startsWith("[")) {
                            json = new JSONObject("{array: " + result + "}");
                        } else {
                            json = new JSONObject();
                        }
                    } else {
                        json = new JSONObject(result);
                    }
                } else {
                    return new JSONObject();
                }

            } else {
                throw new NoHttpResponseException("No response from server");
            }

        } catch (JSONException e) {
            String result = "Response Status1: " + response.getStatusCode();
            e.getMessage();
            throw new IOException(e);
        }
        return json;
    }

    public static String getSDKVersion(Context context) {
        return DeviceUtils.getLibraryVersion();
    }

    public static int getConfiguredSensors() {
        int configuredSensors = 0;

        if (locationTrackingAvailable) {
            configuredSensors |= LOCATION;
        }

        if (appScanningAvailable) {
            configuredSensors |= APP;
        }

        if (facebookAvailable) {
            configuredSensors |= FACEBOOK;
        }

        return configuredSensors;
    }

    public static String getAPIKey(Context context) {
        return SensorServiceUtils.getApiKey(context);
    }

    public static void sensor(int sensor, boolean newState) {
        if (sensor == APP) {
            SensorServiceUtils.setAppScanning(application, ((sensorFlags & APP) > 0 && newState));
            RestClient.syncSensorSettings(SensorServiceUtils.getToken(application), application);
        } else if (sensor == LOCATION) {
            Logger.INSTANCE.debug("PGAgent", "PGAgent calling setLocationTracking: " + (locationTrackingAvailable && newState));
            SensorServiceUtils.setLocationTracking(application, ((sensorFlags & LOCATION) > 0 && newState));
            RestClient.syncSensorSettings(SensorServiceUtils.getToken(application), application);
        } else if (sensor == FACEBOOK) {
            Sensor facebookSensor = SensorRegistry.INSTANCE.findByType(4);
            if (facebookSensor != null) {
                if (newState) {
                    facebookSensor
                            .processCommand("fb_login", application,
                                    null, null);
                } else {
                    facebookSensor
                            .processCommand("fb_logout", application,
                                    null, null);
                }
            }
        }
    }

    public static PGSensorState sensorState(Context context, int sensor) {
        PGSensorState ret = PGSensorState.SENSOR_STATE_NOT_AVAILABLE;
        Sensor s = SensorRegistry.INSTANCE.findByType(sensor);
        if (s != null) {
            ret = s.sensorState(context);
        }
        return ret;
    }


    public static void getUserProfile(Activity context, PGUserProfileCallback callback) {
        new PGAgentProfileLoader(context, callback).start();
    }

    public static void shareExternalUserId(String externalUserId) {
        SensorServiceUtils.setString(application, "external_user_id", externalUserId);
        application.sendBroadcast(new Intent("com.pg.SEND_EXTERNAL_USER_ID"));
    }

    static int sensorFlags = -1;

    static BroadcastReceiver eventReceiver = new BroadcastReceiver() {

        @Override
        public void onReceive(Context context, Intent intent) {

            if ("android.intent.action.ACTION_SHUTDOWN".equals(intent.getAction())) {
                sessionEnded = true;
                if (EventLogManager.INSTANCE.getSession() == null) {
                    return;
                }

                if (sessionTimer != null) {
                    sessionTimer.cancel();
                    sessionTimer = null;
                }

                if (timedEvents != null) {

                    Iterator<Map.Entry<String, Pair<Long, Map<String, String>>>> it = timedEvents.entrySet().iterator();

                    while (it.hasNext()) {
                        Map.Entry<String, Pair<Long, Map<String, String>>> entry = it.next();
                        Pair<Long, Map<String, String>> eventDuration = entry.getValue();

                        int durationSeconds = (int) (Calendar.getInstance().getTimeInMillis() - eventDuration.first) / 1000;

                        Map<String, String> eventProperties = eventDuration.second;

                        EventLogManager.INSTANCE
                                .logSessionEvent(4, entry.getKey(),
                                        (eventProperties == null || eventProperties.size() > 10) ? null : eventProperties, durationSeconds);

                        it.remove();
                    }

                }

                int sessionLength = (int) (Calendar.getInstance().getTimeInMillis() - sessionStartTime) / 1000;

                Logger.INSTANCE.debug("", "SESSION_END_EVENT_" + EventLogManager.INSTANCE.getSession());

                EventLogManager.INSTANCE
                        .logSessionEvent(2, "com.evtaria.session", null, sessionLength);
                EventLogManager.INSTANCE.setSession((String) null);
            } else if ("com.pg.DISABLE_LOGS".equals(intent.getAction())) {
                String packageName = intent.getStringExtra("package");
                if (context.getPackageName().equals(packageName)) {
                    Logger.INSTANCE.setLogsEnabled(context, false);
                }

            } else if ("com.pg.ENABLE_LOGS".equals(intent.getAction())) {

                String packageName = intent.getStringExtra("package");
                if (context.getPackageName().equals(packageName)) {
                    Logger.INSTANCE.setLogsEnabled(context, true);
                }

            } else if ("com.pg.VERIFY_AD_ID".equals(intent.getAction())) {
                String packageName = intent.getStringExtra("package");
                if (context.getPackageName().equals(packageName)) {
                    DeviceUtils.fetchAdvertisingId(application, new PGAgentAdIdCallback());
                }
            }

        }
    };

    public static void setInfoLogStatus(Context context, boolean loggingStatus) {

        Logger.INSTANCE.setInfoLogStatus(context, loggingStatus);

    }

    static void clearUserData(Context context) {
        SensorServiceUtils.clearCredentials(context);
        DataManager.INSTANCE.clear(context);
        SensorServiceUtils.clearPreferences(context);
    }

    static void initialize(Application app, String apiKey, boolean debug) throws PGException {
        Logger.INSTANCE.init(app);
        application = app;
        RestClient.configure(DeviceUtils.getDeviceInfo(app), SensorServiceUtils.getServerConfig(application));
        int sensors = (appScanningAvailable && !disabled ? APP : 0) | (facebookAvailable && !disabled ? FACEBOOK : 0);
        int locationSensor = locationTrackingAvailable && !disabled ? LOCATION : 0;
        SensorRegistry.INSTANCE.configure(app, sensors | locationSensor);

        if (TextUtils.isEmpty(apiKey)) {
            throw new PGException("Api Key cannot be empty");
        }
        int colonIndex = apiKey.indexOf(':');
        if (colonIndex == -1) {
            throw new PGException("API key must have a colon in it");
        }
        String clientId = apiKey.substring(0, colonIndex);
        try {
            Double.valueOf(clientId);
        } catch (NumberFormatException e) {
            throw new PGException("First part of API key (client ID) must be only numbers");
        }

        if (!disabled && appScanningAvailable && !SensorRegistry.INSTANCE.isAvailable("com.evtaria.sensor.app.AppSensor")) {
            throw new PGException("App Scanner not available");
        }
        if (!disabled && locationTrackingAvailable && !SensorRegistry.INSTANCE.isAvailable("com.evtaria.sensor.location.LocationSensor")) {
            throw new PGException("Location Scanner not available");
        }
        if (!disabled && facebookAvailable && !SensorRegistry.INSTANCE.isAvailable("com.evtaria.sensor.fb.FBSensor")) {
            throw new PGException("Facebook sensor not available");
        }

        if (app.checkCallingOrSelfPermission("android.permission.RECEIVE_BOOT_COMPLETED") == -1) {
            throw new PGException("Evtaria SDk requires missing permission: android.permission.RECEIVE_BOOT_COMPLETED. Please add the permission to the manifest file of your application.");
        }
        if (app.checkCallingOrSelfPermission("android.permission.INTERNET") == -1) {
            throw new PGException("Evtaria SDk requires missing permission: android.permission.INTERNET. Please add the permission to the manifest file of your application.");
        }
        if (app.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == -1) {
            throw new PGException("Evtaria SDk requires missing permission: android.permission.ACCESS_NETWORK_STATE. Please add the permission to the manifest file of your application.");
        }

        if (locationTrackingAvailable) {
            Logger.INSTANCE.debug(logTag, "isLocTracking(): " + SensorServiceUtils.isLocationTracking(application));
            Logger.INSTANCE.debug(logTag, "mIsLocationTrackingAvailable: " + locationTrackingAvailable);
            if (SensorServiceUtils.isLocationTracking(application) && locationTrackingAvailable) {
                if (app.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == -1) {
                    throw new PGException("Evtaria SDk requires missing permission: android.permission.ACCESS_FINE_LOCATION. Please add the permission to the manifest file of your application.");
                }
                if (app.checkCallingOrSelfPermission("android.permission.ACCESS_WIFI_STATE") == -1) {
                    throw new PGException("Evtaria SDk requires missing permission: android.permission.ACCESS_WIFI_STATE. Please add the permission to the manifest file of your application.");
                }
                if (app.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") == -1) {
                    throw new PGException("Evtaria SDk requires missing permission: android.permission.WAKE_LOCK. Please add the permission to the manifest file of your application.");
                }
            }
        }

        Logger.INSTANCE.info(logTag, "APIKey:" + clientId + ":****");
        Logger.INSTANCE.info(logTag, "RichInsights Version:" + DeviceUtils.getLibraryVersion());
        SensorServiceUtils.setLocationTrackingAvailable(application, locationTrackingAvailable);
        SensorServiceUtils.setAppScanningAvailable(application, appScanningAvailable);
        SensorServiceUtils.setFbConnectAvailable(application, facebookAvailable);

        // A different API key than the stored one invalidates the stored user data
        String savedApiKey = SensorServiceUtils.getApiKey(application);
        if (!TextUtils.isEmpty(savedApiKey) && !savedApiKey.equalsIgnoreCase(apiKey)) {
            SensorServiceUtils.clearCredentials(application);
            DataManager.INSTANCE.clear(application);
        }

        if (SensorServiceUtils.getToken(application) != null) {
            DataManager.INSTANCE.open(application);
            EventLogManager.INSTANCE.initialize(application);
            SensorRegistry.INSTANCE.start(application);
            SensorServiceUtils.startService(application);
        } else {
            // No token yet: register a new user with generated credentials
            String username = DeviceUtils.randomUuid();
            SensorServiceUtils.setString(application, "username", username);
            DataManager.INSTANCE.open(application);
            EventLogManager.INSTANCE.initialize(application);
            SensorServiceUtils.setString(application, "api_key", apiKey);
            registered = debug;
            String password = DeviceUtils.generatePassword(7, 32, 1, 1, 1);
            SensorServiceUtils.setString(application, "password", password);
            RestClient.registerAsync(apiKey, username, password, new PGAgentRegisterCallback(apiKey, username, password));
        }

        IntentFilter filter = new IntentFilter("android.intent.action.ACTION_SHUTDOWN");
        filter.addAction("com.pg.DISABLE_LOGS");
        filter.addAction("com.pg.ENABLE_LOGS");
        filter.addAction("com.pg.VERIFY_AD_ID");
        application.registerReceiver(eventReceiver, filter);
        activeContexts = new LinkedList<Context>();
    }
}
