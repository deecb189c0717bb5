package com.evtaria.api;

import android.app.Activity;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.text.TextUtils;
import android.util.Pair;

import com.evtaria.cache.DatabaseManager;
import com.evtaria.plugin.Sensor;
import com.evtaria.http.RestClient;
import com.evtaria.http.HttpResponse;
import com.evtaria.sensor.service.EventLogManager;
import com.evtaria.sensor.service.SensorPrefs;
import com.evtaria.sensor.service.SensorRegistry;
import com.evtaria.util.DeviceUtils;
import com.evtaria.util.Logger;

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

	protected static Application appContext;

	public static final int    NONE							  = 0;
	public static final int    LOCATION						  = 1;
	public static final int    APP							      = 2;
	public static final int    FACEBOOK							  = 4;

	public static final String ACTION_USER_PROFILE_AVAILABLE   = "com.evtaria.USER_PROFILE_AVAILABLE";

	static final String TAG = PGAgent.class.getSimpleName();

	static boolean locationEnabled = true;
	static boolean fbEnabled = true;
	static boolean appScanEnabled = true;
	

	private static Map<String, Pair<Long, Map<String, String>>> timedEvents;
	private static long continueSessionMillis							  = 10 * 1000;
	private static long sessionStartTime;
	private static CountDownTimer sessionTimer;
	private static boolean sessionEnded;

	static LinkedList<Context> activeContexts;
	static boolean disabled								      	  = false;

	static int sensorFlags;
	static boolean forceRegistration							  = true;

	static {
		sessionEnded                                              = false;
		sensorFlags												  = -1;
	}

	public static void init(Application app, String appId, int flags, boolean forceReg) {

        if  (DeviceUtils.hasDebugSettings(app)) {
            if(!SensorPrefs.contains(app, "FB_CONNECT_AVAILABLE")) {
                fbEnabled = (flags & FACEBOOK) > 0;
            }else{
                fbEnabled = SensorPrefs.isFbConnectAvailable(app);
            }

            if (!SensorPrefs.contains(app, "LOCATION_TRACKING_AVAILABLE")) {
                locationEnabled = (flags & LOCATION) > 0;
            }else{
                locationEnabled = SensorPrefs.isLocationTrackingAvailable(app);
            }

            if (!SensorPrefs.contains(app, "APP_SCANNING_AVAILABLE")) {
                appScanEnabled = (flags & APP) > 0;
            }else{
                appScanEnabled = SensorPrefs.isAppScanningAvailable(app);
            }

        }else{

            if (flags == NONE) {
                locationEnabled = appScanEnabled = fbEnabled = false;
            } else {
                locationEnabled = (flags & LOCATION) > 0;
                appScanEnabled = (flags & APP) > 0;
                fbEnabled = (flags & FACEBOOK) > 0;
            }


        }

		sensorFlags = flags;
		DeviceUtils.fetchAdvertisingId(app, new AdIdFallbackListener(app, appId, forceReg));
	}

	public static void startSession(Context context) {

		if (sessionEnded || (activeContexts == null)) {
			return;
		}
		if (disabled) {
			return;
		}
		activeContexts.add(context);
		if (EventLogManager.INSTANCE.getSession() == null) {
			sessionStartTime = Calendar.getInstance().getTimeInMillis();
			String sessionId = DeviceUtils.generateUuid();
			
			Logger.INSTANCE.debug("", "SESSION_START_EVENT_" + sessionId);
			
			EventLogManager.INSTANCE.setSession(sessionId);
			EventLogManager.INSTANCE.logSessionEvent(1, "com.evtaria.session",
					null, 0);
		} else if (sessionTimer != null) {
			sessionTimer.cancel();
			sessionTimer = null;
		}
	}

	public static void endSession(Context context) {

		if (activeContexts == null) {
			return;
		}

		if (disabled) {
			return;
		}

		activeContexts.removeLastOccurrence(context);
		if (activeContexts.size() == 0) {
			sessionTimer = new CountDownTimer(continueSessionMillis, 100) {

				@Override
				public void onTick(long millisUntilFinished) {
					// Only the finish matters
				}

				@Override
				public void onFinish() {
					int duration = (int) (Calendar.getInstance()
							.getTimeInMillis() - sessionStartTime) / 1000;
					
					Logger.INSTANCE.debug("", "SESSION_END_EVENT_" + EventLogManager.INSTANCE.getSession());
					
					EventLogManager.INSTANCE.logSessionEvent(2, "com.evtaria.session",
							null, duration);
					EventLogManager.INSTANCE.setSession(null);

				}
			};
			sessionTimer.start();
		}
	}

	public static void setContinueSessionMillis(long millis) {

			continueSessionMillis = Math.max(5000L, millis);

	}

	public static void logEvent(String key) {

		logEvent(key, null, false);
	}

	public static void logEvent(String key, Map<String, String> params) {

		logEvent(key, params, false);
	}

	public static void logEvent(String key, boolean isTimed) {

		logEvent(key, null, isTimed);
	}

	public static void logEvent(String key, Map<String, String> params,
			boolean isTimed) {

		if ((key == null) || key.isEmpty()) {
			return;
		}

		if (disabled) {
			return;
		}
	
		if (isTimed) {
			Logger.INSTANCE.debug("", "SESSION_START_EVENT_" + key);
		} else {
			Logger.INSTANCE.debug("", "SESSION_CLICK_EVENT_" + key);
		}

		if (isTimed) {
			if (timedEvents == null) {
				timedEvents = new HashMap<String, Pair<Long, Map<String, String>>>();
			}
			long start = Calendar.getInstance().getTimeInMillis();
			timedEvents.put(key, Pair.create(start, params));
			return;
		}
		
		// Send the create session, create event, and destroy session actions in one shot
		if (null == EventLogManager.INSTANCE.getSession()) {
			
			String sessionId = DeviceUtils.generateUuid();
			
			long start = System.currentTimeMillis();

			EventLogManager.INSTANCE.logEvent(sessionId, 1, "com.evtaria.session",
					null, 0);
			
			EventLogManager.INSTANCE.logEvent(sessionId, 3, key,
					((params != null) && (params.size() <= 10)) ? params : null, 0);
			
			int duration = (int) (System.currentTimeMillis() - start) / 1000;
			EventLogManager.INSTANCE.logEvent(sessionId, 2, "com.evtaria.session",
					null, duration);
				
		} else {
			EventLogManager.INSTANCE.logSessionEvent(3, key,
					((params != null) && (params.size() <= 10)) ? params : null, 0);
		}

	}

	public static void endTimedEvent(String key) {

		if ((key == null) || key.isEmpty()) {
			return;
		}

		if (timedEvents == null) {
			return;
		}
		
		Logger.INSTANCE.debug("", "SESSION_LOG_END_TIMED_EVENT_" + key);

		Pair<Long, Map<String, String>> value;
		if ((value = timedEvents.remove(key)) == null) {
			return;
		}

		int duration = (int) (Calendar.getInstance().getTimeInMillis() - value.first) / 1000;
		Map<String,String> params = value.second;

		// No session in progress: send the create session, end event and
		// destroy session actions in one shot
		if (null == EventLogManager.INSTANCE.getSession()) {
			
			String sessionId = DeviceUtils.generateUuid();
			
			long start = System.currentTimeMillis();

			EventLogManager.INSTANCE.logEvent(sessionId, 1, "com.evtaria.session",
					null, 0);
			
			EventLogManager.INSTANCE.logEvent(sessionId, 4, key,
					((params != null) && (params.size() <= 10)) ? params : null, duration);
			
			int dur = (int) (System.currentTimeMillis() - start) / 1000;
			EventLogManager.INSTANCE.logEvent(sessionId, 2, "com.evtaria.session",
					null, dur);
			
		} else {
		
			EventLogManager.INSTANCE.logSessionEvent(4, key,
					((params != null) && (params.size() <= 10)) ? params : null,
						duration);
		}

	}

	public static void shareFBToken(String token, ArrayList<String> permissions) {

		if (!SensorPrefs.isFbDataFetched(appContext) && fbEnabled) {
			Sensor fbModule = SensorRegistry.INSTANCE
					.getSensor(FACEBOOK);
			if (fbModule != null) {
				Bundle extras = new Bundle();
				extras.putString("token", token);
				extras.putStringArrayList("permissions", permissions);
				fbModule.processCommand("fb_fetchdata",
						null, extras, null);
			}
		}
	}
	
	public static void reRegister() {
		String appId = SensorPrefs.getApiKey(appContext);
        String username  = SensorPrefs.getString(appContext, "username");
        String password = SensorPrefs.getString(appContext, "password");
		Logger.INSTANCE.verbose(TAG, "Registering...");
		RestClient.registerUser(
                appId,
                username,
                password);
		
        try {
        	Logger.INSTANCE.verbose(TAG, "Authenticating...");
			String token;
			if (!TextUtils
					.isEmpty(token = parseResponse(RestClient.loginRaw(
                            appId,
                            username,
                            password)).optString("access_token"))) {
				SensorPrefs.saveAccessToken(appContext, token);
			}
		} catch (PGException e) {
			Logger.INSTANCE.verbose(TAG, "Authentication error : " + e.getMessage());
			e.printStackTrace();
		} catch (IOException e) {
			Logger.INSTANCE.verbose(TAG, "Authentication error : " + e.getMessage());
			e.printStackTrace();
		}
	}

	private static JSONObject parseResponse(HttpResponse response)
			throws PGException, IOException {

		try {
			String content;

			if (null == response) {
				throw new NoHttpResponseException("No response from server");
			}

			content = response.getBodyText();

			if (response.getStatusCode() >= 400) {
				if (null == content) {
					throw new IOException("Server Error");
				}
				JSONObject obj = new JSONObject(content);
				if (obj.has("error")) {
					throw new PGException(
							obj.optString("error_description"),
							Integer.parseInt(obj
									.optString("error")));
				}
				throw new IOException("Server Error");
			}

			if ((null == content) || (content.length() == 0)) {
				return new JSONObject();
			} else if (content.trim().startsWith("{")) {
				return new JSONObject(content);
			} else if (content.trim().startsWith("[")) {
				return new JSONObject("{array: " + content + "}");
			} else {
				return new JSONObject();
			}

		} catch (JSONException e) {
			throw new IOException(e);
		}
	}

    public static String getSDKVersion(Context context) {
        return DeviceUtils.getSdkVersion();
    }
    public static int getConfiguredSensors(){
        int flags = 0;
        flags |= locationEnabled ? PGAgent.LOCATION : 0;
        flags |= appScanEnabled ? PGAgent.APP : 0;
        flags |= fbEnabled ? PGAgent.FACEBOOK : 0;

        return flags;
    }
    public static String getAPIKey(Context context) {
        return SensorPrefs.getApiKey(context);
    }

    public static void sensor(int which, boolean enabled) {
		if (which == APP) {
			enabled = (sensorFlags & APP) > 0 && enabled;
			SensorPrefs.setAppScanning(appContext,
                    enabled);
			RestClient.syncSensorSettings(SensorPrefs.getAccessToken(appContext), appContext);
		} else if (which == LOCATION) {
			Logger.INSTANCE.debug("PGAgent", "PGAgent calling setLocationTracking: " + (locationEnabled && enabled));
			SensorPrefs.setLocationTracking(appContext,
					(sensorFlags & LOCATION) > 0 && enabled);
			RestClient.syncSensorSettings(SensorPrefs.getAccessToken(appContext), appContext);
		} else if (which == FACEBOOK) {
			Sensor m = SensorRegistry.INSTANCE
					.getSensor(FACEBOOK);
			if (m != null) {
				if (enabled) {
					m.processCommand("fb_login",
							appContext, null, null);
				} else {
					m.processCommand("fb_logout",
							appContext, null, null);
				}
			}
		}
	}

	public static PGSensorState sensorState(Context context, int type) {
		PGSensorState state = PGSensorState.SENSOR_STATE_NOT_AVAILABLE;
		Sensor m = SensorRegistry.INSTANCE.getSensor(type);
		if (m != null) {
			state = m.sensorState(context);
		}
		return state;
	}

    public static void setInfoLogStatus(Context context, boolean infoEnabled) {
		Logger.INSTANCE.setReleaseEnabled(context, infoEnabled);
	}

	static void resetUserData(Context context) {
		// The cache is named after the stored username, so it goes before the preferences
		DatabaseManager.INSTANCE.deleteDatabase(context);
		SensorPrefs.clearPreferences(context);
		SensorPrefs.resetRegistration(context);
	}

	static void initSdk(Application application, String apiKey, boolean forceReg) {
		Logger.INSTANCE.init(application);
		appContext = application;
		RestClient.configure(DeviceUtils.getDeviceId(application), SensorPrefs.getServerUrl(appContext));
		int flags = (appScanEnabled && !disabled ? APP : 0) | (fbEnabled && !disabled ? FACEBOOK : 0);
		int locationFlag = locationEnabled && !disabled ? LOCATION : 0;
		SensorRegistry.INSTANCE.enableSensors(application, flags | locationFlag);

		if (TextUtils.isEmpty(apiKey)) {
			throw new PGException("Api Key cannot be empty");
		}
		// The API key is "<numeric client id>:<rest>"
		int colon;
		if ((colon = apiKey.indexOf(':')) == -1) {
			throw new PGException("API key must have a colon in it");
		}
		String clientId = apiKey.substring(0, colon);
		try {
			Double.valueOf(clientId);
		} catch (NumberFormatException e) {
			throw new PGException("First part of API key (client ID) must be only numbers");
		}

		if (!disabled && appScanEnabled && !SensorRegistry.INSTANCE.isSensorAvailable("com.evtaria.sensor.app.AppSensor")) {
			throw new PGException("App Scanner not available");
		}
		if (!disabled && locationEnabled && !SensorRegistry.INSTANCE.isSensorAvailable("com.evtaria.sensor.location.LocationSensor")) {
			throw new PGException("Location Scanner not available");
		}
		if (!disabled && fbEnabled && !SensorRegistry.INSTANCE.isSensorAvailable("com.evtaria.sensor.fb.FBSensor")) {
			throw new PGException("Facebook sensor not available");
		}

		if (application.checkCallingOrSelfPermission("android.permission.RECEIVE_BOOT_COMPLETED") == PackageManager.PERMISSION_DENIED) {
			throw new PGException("Northwind SDk requires missing permission: android.permission.RECEIVE_BOOT_COMPLETED. Please add the permission to the manifest file of your application.");
		}
		if (application.checkCallingOrSelfPermission("android.permission.INTERNET") == PackageManager.PERMISSION_DENIED) {
			throw new PGException("Northwind SDk requires missing permission: android.permission.INTERNET. Please add the permission to the manifest file of your application.");
		}
		if (application.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_DENIED) {
			throw new PGException("Northwind SDk requires missing permission: android.permission.ACCESS_NETWORK_STATE. Please add the permission to the manifest file of your application.");
		}
		if (application.checkCallingOrSelfPermission("android.permission.WAKE_LOCK") == PackageManager.PERMISSION_DENIED) {
			throw new PGException("Northwind SDk requires missing permission: android.permission.WAKE_LOCK. Please add the permission to the manifest file of your application.");
		}
		if (application.checkCallingOrSelfPermission("android.permission.READ_PHONE_STATE") == PackageManager.PERMISSION_DENIED) {
			throw new PGException("Northwind SDk requires missing permission: android.permission.READ_PHONE_STATE. Please add the permission to the manifest file of your application.");
		}
		if (application.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED) {
			throw new PGException("Northwind SDk requires missing permission: android.permission.WRITE_EXTERNAL_STORAGE. Please add the permission to the manifest file of your application.");
		}
		if (application.checkCallingOrSelfPermission("android.permission.ACCESS_NETWORK_STATE") == PackageManager.PERMISSION_DENIED) {
			throw new PGException("Northwind SDk requires missing permission: android.permission.ACCESS_NETWORK_STATE. Please add the permission to the manifest file of your application.");
		}
		if (application.checkCallingOrSelfPermission("android.permission.CHANGE_WIFI_MULTICAST_STATE") == PackageManager.PERMISSION_DENIED) {
			throw new PGException("Northwind SDk requires missing permission: android.permission.CHANGE_WIFI_MULTICAST_STATE. Please add the permission to the manifest file of your application.");
		}
		if (application.checkCallingOrSelfPermission("android.permission.CHANGE_WIFI_STATE") == PackageManager.PERMISSION_DENIED) {
			throw new PGException("Northwind SDk requires missing permission: android.permission.CHANGE_WIFI_STATE. Please add the permission to the manifest file of your application.");
		}
		if (application.checkCallingOrSelfPermission("android.permission.WRITE_EXTERNAL_STORAGE") == PackageManager.PERMISSION_DENIED) {
			throw new PGException("Northwind SDk requires missing permission: android.permission.WRITE_EXTERNAL_STORAGE. Please add the permission to the manifest file of your application.");
		}

		if (locationEnabled) {
			Logger.INSTANCE.debug(TAG, "isLocTracking(): " + SensorPrefs.isLocationTracking(appContext));
			Logger.INSTANCE.debug(TAG, "mIsLocationTrackingAvailable: " + locationEnabled);
			if (SensorPrefs.isLocationTracking(appContext) && locationEnabled) {
				if (application.checkCallingOrSelfPermission("android.permission.ACCESS_COARSE_LOCATION") == PackageManager.PERMISSION_DENIED) {
					throw new PGException("Northwind SDk requires missing permission: android.permission.ACCESS_COARSE_LOCATION. Please add the permission to the manifest file of your application.");
				}
				if (application.checkCallingOrSelfPermission("android.permission.ACCESS_FINE_LOCATION") == PackageManager.PERMISSION_DENIED) {
					throw new PGException("Northwind SDk requires missing permission: android.permission.ACCESS_FINE_LOCATION. Please add the permission to the manifest file of your application.");
				}
				if (application.checkCallingOrSelfPermission("android.permission.ACCESS_LOCATION_EXTRA_COMMANDS") == PackageManager.PERMISSION_DENIED) {
					throw new PGException("Northwind SDk requires missing permission: android.permission.ACCESS_LOCATION_EXTRA_COMMANDS. Please add the permission to the manifest file of your application.");
				}
			}
		}

		Logger.INSTANCE.info(TAG, "APIKey:" + clientId + ":****");
		Logger.INSTANCE.info(TAG, "RichInsights Version:" + DeviceUtils.getSdkVersion());
		SensorPrefs.setLocationTrackingAvailable(appContext, locationEnabled);
		SensorPrefs.setAppScanningAvailable(appContext, appScanEnabled);
		SensorPrefs.setFbConnectAvailable(appContext, fbEnabled);

		// A different API key than the stored one invalidates the stored data
		String storedKey;
		if (!TextUtils.isEmpty(storedKey = SensorPrefs.getApiKey(appContext)) && !storedKey.equalsIgnoreCase(apiKey)) {
			DatabaseManager.INSTANCE.deleteDatabase(appContext);
			SensorPrefs.clearPreferences(appContext);
		}

		if (SensorPrefs.getAccessToken(appContext) != null) {
			DatabaseManager.INSTANCE.open(appContext);
			EventLogManager.INSTANCE.init(appContext);
			SensorRegistry.INSTANCE.initSensors(appContext);
			SensorPrefs.onRegistered(appContext);
		} else {
			String username = DeviceUtils.generateUuid();
			SensorPrefs.setString(appContext, "username", username);
			DatabaseManager.INSTANCE.open(appContext);
			EventLogManager.INSTANCE.init(appContext);
			SensorPrefs.setString(appContext, "api_key", apiKey);
			forceRegistration = forceReg;
			String password = DeviceUtils.generatePassword(7, 32, 1, 1, 1);
			SensorPrefs.setString(appContext, "password", password);
			RestClient.registerUserAsync(apiKey, username, password, new RegistrationCallback(apiKey, username, password));
		}

		IntentFilter filter = new IntentFilter(Intent.ACTION_SHUTDOWN);
		filter.addAction("com.pg.DISABLE_LOGS");
		filter.addAction("com.pg.ENABLE_LOGS");
		filter.addAction("com.pg.VERIFY_AD_ID");
		// Not exported: only this app and the system reach it
		appContext.registerReceiver(shutdownReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
		activeContexts = new LinkedList<Context>();
	}

	static BroadcastReceiver shutdownReceiver=new BroadcastReceiver(){

		@Override
		public final void onReceive(Context context, Intent intent) {
			if("com.pg.DISABLE_LOGS".equals(intent.getAction())){
				String pName=intent.getStringExtra("package");
				if(context.getPackageName().equals(pName)){
					Logger.INSTANCE.setLogsEnabled(context, false);
				}
				return;
			}else if("com.pg.ENABLE_LOGS".equals(intent.getAction())){
				String pName=intent.getStringExtra("package");
				if(context.getPackageName().equals(pName)){
					Logger.INSTANCE.setLogsEnabled(context, true);
				}
				return;
			}
			if(Intent.ACTION_SHUTDOWN.equals(intent.getAction())){
				sessionEnded = true;
				
				if (null == EventLogManager.INSTANCE.getSession()) {
					return;
				}
				if (sessionTimer != null) {
					sessionTimer.cancel();
					sessionTimer = null;
				}
				if (timedEvents != null) {
					Iterator<Map.Entry<String, Pair<Long, Map<String, String>>>> it = timedEvents
							.entrySet().iterator();
					while (it.hasNext()) {
						Map.Entry<String, Pair<Long, Map<String, String>>> e = it
								.next();
						Pair<Long, Map<String, String>> value = e.getValue();
						int duration = (int) (Calendar.getInstance()
								.getTimeInMillis() - value.first) / 1000;

						Map<String,String> params = value.second;
						EventLogManager.INSTANCE.logSessionEvent(4,
								e.getKey(), (params != null) && (params.size() <= 10) ? params : null, duration);
						it.remove();
					}
				}
				int duration = (int) (Calendar.getInstance()
						.getTimeInMillis() - sessionStartTime) / 1000;
				
				Logger.INSTANCE.debug("", "SESSION_END_EVENT_" + EventLogManager.INSTANCE.getSession());
				EventLogManager.INSTANCE.logSessionEvent(2, "com.evtaria.session",
						null, duration);
				EventLogManager.INSTANCE.setSession(null);
				return;
			}else if("com.pg.VERIFY_AD_ID".equals(intent.getAction())){
				String pName=intent.getStringExtra("package");
				if(context.getPackageName().equals(pName)){
					DeviceUtils.fetchAdvertisingId(appContext, new AdIdChangeListener());
				}
			}
		}
	};

	public interface PGUserProfileCallback {

		public void onUserProfileLoaded(JSONObject profile, int errorCode,
				String errorMessage);

	}

	public static void getUserProfile(Activity activity,
			PGUserProfileCallback callback) {
		new ProfileFetchThread(activity, callback).start();
	}

	public static void shareExternalUserId(String externalUserId) {
		SensorPrefs.setString(appContext, "external_user_id", externalUserId);
		appContext.sendBroadcast(new Intent("com.pg.SEND_EXTERNAL_USER_ID"));
	}
}
