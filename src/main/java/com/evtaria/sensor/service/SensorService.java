package com.evtaria.sensor.service;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.os.Messenger;
import android.text.TextUtils;
import android.widget.Toast;

import com.evtaria.api.PGAgent;
import com.evtaria.api.PGException;
import com.evtaria.cache.DatabaseManager;
import com.evtaria.http.RestClient;
import com.evtaria.util.DeviceUtils;
import com.evtaria.util.Logger;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.json.JSONObject;

public class SensorService extends Service  {

	static final String TAG = SensorService.class.getSimpleName();
	
    protected class CommandReceiver extends BroadcastReceiver {
    	
    	private SensorService service;
    	
        protected CommandReceiver() {
            super();
            service = SensorService.this;
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("com.evtaria.SensorService")) {
                Bundle extras = intent.getExtras();
                if(extras != null) {
                    String command = extras.getString("command");
                    if(command != null) {
                        service.handleCommand(command);
                    }
                }

            } else if (action.equals("com.evtaria.api.debug.LogActivity")) {

                try {
                    Intent logActivityIntent = new Intent("com.evtaria.api.debug.LogActivity");
                    logActivityIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    if(intent.getExtras() != null) {
                        logActivityIntent.putExtras(intent.getExtras());

                    }

                    service.startActivity(logActivityIntent);
                } catch (ActivityNotFoundException e) {
                    e.printStackTrace();
                }

            } else if ("com.pg.SAVE_LOGS".equals(intent.getAction())) {
                String packageName = intent.getStringExtra("package");
                Toast.makeText(service, "from: " + packageName + " pack: " + service.getPackageName(), Toast.LENGTH_SHORT).show();

                if (service.getPackageName().equals(packageName)) {

                    service.saveLogsToStorage();
                }

            } else if("com.pg.SEND_DEV_INFO".equals(intent.getAction())) {
                service.sendDeviceInfo();

            } else if("com.pg.SEND_EXTERNAL_USER_ID".equals(intent.getAction())) {
                service.sendExternalUserId(service);
            }
        }
    }

	private BroadcastReceiver commandReceiver;
	private boolean started = false;
	


	@SuppressLint("HandlerLeak")
    static final class MessageHandler extends Handler {

        private final WeakReference<SensorService> serviceRef;

        public MessageHandler(SensorService service) {
            super();
            serviceRef = new WeakReference<SensorService>(service);
        }

        @Override
        public final void handleMessage(Message msg) {
            SensorService service = serviceRef.get();
            if (service == null) {
                return;
            }
            switch (msg.what) {
                case 3:
                    Bundle b = msg.getData();
                    String cmd = b.getString("command");
                    if (cmd != null) {
                        service.handleCommand(cmd);
                    }
                    break;
                default:
                    super.handleMessage(msg);
            }
        }
    }
	

	
	private Messenger messenger;
    MessageHandler handler;
	
	@Override
	public IBinder onBind(Intent intent) {
        return messenger.getBinder();
	}


    /**
     * This is called each time the service is started using Context.startService.
     */

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        boolean facebookCheck = SensorPrefs.isFbConnectAvailable(this) && (SensorRegistry.INSTANCE.getSensor(PGAgent.FACEBOOK) == null);

        boolean locationCheck = SensorPrefs.isLocationTrackingAvailable(this) && (SensorRegistry.INSTANCE.getSensor(PGAgent.LOCATION) == null);

        boolean appCheck = SensorPrefs.isAppScanningAvailable(this) && (SensorRegistry.INSTANCE.getSensor(PGAgent.APP) == null);

        boolean sensorsLoaded = true;

        if (facebookCheck || locationCheck || appCheck ){
            sensorsLoaded = false;
            Logger.INSTANCE.debug(TAG, "Not all sensors loaded...");
        }
        else{
            Logger.INSTANCE.debug(TAG, "Required sensors loaded");

        }


        if (sensorsLoaded && !TextUtils.isEmpty(SensorPrefs.getApiKey(this))) {
            if (!started){
                Logger.INSTANCE.debug(TAG, "Starting sensors...");
                SensorRegistry.INSTANCE.startSensors();
                broadcastEvent("service started");
                started = true;
                if(SensorPrefs.isRegistered(this)){
                    RestClient.syncSensorSettings(SensorPrefs.getAccessToken(this), this);
                    RestClient.fetchSettings(SensorPrefs.getAccessToken(this), new UploadSettingsCallback());
                    RestClient.registerPartnerUser(SensorPrefs.getApiKey(this), SensorPrefs.getAccessToken(this),
                            SensorPrefs.getString(this, "external_user_id"), SensorPrefs.getDeviceId(this),
                            new ProfileCallback(this));
                }

            }

        }


        if(intent != null) {
			String command = intent.getStringExtra("command");
			if (command != null) {
				this.handleCommand(command);

			}
		}


		sendDeviceInfo();
		// Each start, the repeating alarm's too, uploads the stored events
		EventLogManager.INSTANCE.updateBatteryLevel(registerReceiver(null, new IntentFilter(Intent.ACTION_BATTERY_CHANGED)));
		EventLogManager.INSTANCE.uploadEvents();
		return START_STICKY;
	}

	@Override
	public void onCreate() {

		commandReceiver = new CommandReceiver();
		handler = new MessageHandler(this);
        messenger = new Messenger(handler);

		IntentFilter intentFilter = new IntentFilter();

		intentFilter.addAction("com.evtaria.SensorService");

		intentFilter.addAction("com.evtaria.api.debug.LogActivity");
		intentFilter.addAction("com.pg.SAVE_LOGS");
		intentFilter.addAction("com.pg.SEND_DEV_INFO");
        intentFilter.addAction("com.pg.SEND_EXTERNAL_USER_ID");
		// Not exported: only this app reaches it
		registerReceiver(commandReceiver, intentFilter, Context.RECEIVER_NOT_EXPORTED);

        // log session start time
        DatabaseManager.INSTANCE.insertEventMarker(System.currentTimeMillis());

		// check for OS update


        int currentOSVersion = SensorPrefs.getInt(this, "os_version", -1);

        if(currentOSVersion == -1) {
            SensorPrefs.setInt(this, "os_version", Build.VERSION.SDK_INT);
        } else if(currentOSVersion != Build.VERSION.SDK_INT) {
            SensorPrefs.setInt(this, "os_version", Build.VERSION.SDK_INT);
            SensorPrefs.scheduleDeviceInfoPush(this, 3);
        }






        // checking for sdk version


        String oldSdkVersion = SensorPrefs.getString(this, "sdk_version");
        String currentVersion = DeviceUtils.getSdkVersion();

        if(TextUtils.isEmpty(oldSdkVersion)) {
            SensorPrefs.setString(this, "sdk_version", currentVersion);
            int pushCode = SensorPrefs.getInt(this, "send_device_info", -1);
            if(pushCode == -1 && !SensorPrefs.isRegistered(this)) {
                SensorPrefs.scheduleDeviceInfoPush(this, 4);
            }

        } else if(!currentVersion.equals(oldSdkVersion)) {
             SensorPrefs.setString(this, "sdk_version", currentVersion);
             SensorPrefs.scheduleDeviceInfoPush(this, 4);
        }


		sendExternalUserId(this);


        super.onCreate();
	}




    @Override
	public void onDestroy() {

		broadcastEvent(SensorPrefs.EVENT_STOPPED);

        try {
            unregisterReceiver(commandReceiver);
        } catch (Exception e) {
            e.printStackTrace();
        }

        if(SensorService.deviceInfoRetry != null ) {
            handler.removeCallbacks(deviceInfoRetry);
            deviceInfoRetry.run();
        }
        // Pending retries end with the service; onCreate sends what is still stored again
        handler.removeCallbacksAndMessages(null);

        super.onDestroy();

	}

	private void broadcastEvent(String event) {
		Intent msg = new Intent();
		msg.setAction("com.evtaria.SensorService");
		msg.putExtra("event", event);
		sendBroadcast(msg);
	}

	protected final void handleCommand(String cmd) {


        Logger.INSTANCE.debug(TAG, "Command received: " + cmd);

        if(cmd.equals("stop")) {
            stopSelf();
            return;
        }
        SensorRegistry.INSTANCE.processCommand(cmd);
	}

    static Runnable deviceInfoRetry = null;

    private void sendDeviceInfo() {
		String accessToken = SensorPrefs.getAccessToken(this);
        final int pushType = SensorPrefs.getInt(this, "send_device_info", 0);
		if(!TextUtils.isEmpty(accessToken) && pushType != 0) {
            SensorPrefs.setInt(this, "send_device_info", 0);
            final JSONObject deviceInfo = DeviceUtils.getDeviceInfo(this);
            RestClient.sendDeviceInfo(accessToken, deviceInfo.toString(), new DeviceInfoCallback(this, pushType));
        }
	}

    final class DeviceInfoCallback extends RestClient.StringCallback {

        private int pushType ;
        final SensorService service;

        DeviceInfoCallback(SensorService service, int pushType) {
            this.service = service;
            this.pushType = pushType;
        }

        @Override
        public final void onSuccess(String response) {

                if(pushType == 1) {
                    Logger.INSTANCE.debug("", "PUSH_DEVICE_INFO_USER_CREATION");
                } else if(pushType == 2) {
                    Logger.INSTANCE.debug("", "PUSH_DEVICE_INFO_SERVER_TRIGGER");
                } else if(pushType == 3) {
                    Logger.INSTANCE.debug("", "PUSH_DEVICE_INFO_OS_UPDATE");

                } else if(pushType == 4) {
                    Logger.INSTANCE.debug("", "PUSH_DEVICE_INFO_SDK_UPDATE");

                } else if(pushType == 5) {
                    Logger.INSTANCE.debug("", "PUSH_DEVICE_INFO_DATA_CHANGE");
                }

            Logger.INSTANCE.debug(TAG, "Sending device info Success : " + response);

            SensorPrefs.clearPendingDeviceInfo(service);
        }

        @Override
        public final void onFailure(Exception e) {
            Logger.INSTANCE.debug(TAG, "Sending device info Fail: " +  e.getMessage());
            SensorPrefs.setInt(service, "send_device_info", pushType);
            deviceInfoRetry = new DeviceInfoRetry(this);
            service.handler.postDelayed(deviceInfoRetry, 2 * 60 * 1000);
        }

        final class DeviceInfoRetry implements Runnable {

            private DeviceInfoCallback deviceInfoCallback;

            DeviceInfoRetry(DeviceInfoCallback deviceInfoCallback) {
                this.deviceInfoCallback = deviceInfoCallback;
            }
            @Override
            public final void run() {
                deviceInfoRetry = null;
                deviceInfoCallback.service.sendBroadcast(new Intent("com.pg.SEND_DEV_INFO"));
            }
        }


    }

    static final class UploadSettingsCallback extends RestClient.JsonCallback {

        @Override
        public final void onSuccess(JSONObject json) {
            EventLogManager.INSTANCE.applySettings(json.optJSONArray("array"));
        }
    }

    /**
     * Stores the profile the server computed and loads it; a refusal stores its code and message.
     */
    static final class ProfileCallback extends RestClient.JsonCallback {

        final Context context;

        ProfileCallback(Context context) {
            this.context = context;
        }

        @Override
        public final void onSuccess(JSONObject json) {
            SensorPrefs.removeValue(context, "profile_error_code");
            SensorPrefs.removeValue(context, "profile_error_msg");
            DatabaseManager.INSTANCE.saveUserProfile(SensorPrefs.getAccessToken(context), json.toString());
            new UserProfileLoader(context).start();
        }

        @Override
        public final void onFailure(Exception e) {
            Logger.INSTANCE.debug(TAG, "Fetching profile failed: " + e.getMessage());
            SensorPrefs.setInt(context, "profile_error_code", e instanceof PGException ? ((PGException) e).getErrorCode() : 0);
            SensorPrefs.setString(context, "profile_error_msg", e.getMessage());
        }
    }

    private void sendExternalUserId(Context context) {
        final String externalId = SensorPrefs.getString(context, "external_user_id");
        if (!TextUtils.isEmpty(externalId)) {
            RestClient.sendExternalUserId(SensorPrefs.getAccessToken(context), externalId, new ExternalUserIdCallback(this, context));
        }
    }


    final class ExternalUserIdCallback extends RestClient.StringCallback {

        final SensorService service;
        final Context context;

        ExternalUserIdCallback(SensorService service, Context context) {
            this.service = service;
            this.context = context;
        }

        @Override
        public final void onSuccess(String response) {
            Logger.INSTANCE.debug(TAG, "Sending user id success");
            SensorPrefs.removeValue(context, "external_user_id");
        }

        @Override
        public final void onFailure(Exception e) {
            Logger.INSTANCE.debug(TAG, "Sending user id failed : " + e.getMessage());
            ExternalUserIdRetry retry = new ExternalUserIdRetry(this);
            if(service.handler != null) {
                service.handler.postDelayed(retry, 5 * 60 * 1000);
            }
            super.onFailure(e);
        }

        final class ExternalUserIdRetry implements Runnable {

            private ExternalUserIdCallback callback;

            ExternalUserIdRetry(ExternalUserIdCallback externalUserIdCallback) {
                this.callback = externalUserIdCallback;
            }

            @Override
            public void run() {
                callback.service.sendExternalUserId(callback.context);
            }
        }


    }

    public final void saveLogsToStorage() {
        String externalStorageState = Environment.getExternalStorageState();
        if(!Environment.MEDIA_MOUNTED.equals(externalStorageState)) {
            Toast.makeText(this, "Please insert external storage", Toast.LENGTH_SHORT).show();
            return;
        }

        File extStorage = Environment.getExternalStorageDirectory();
        File dir = new File(extStorage.getAbsolutePath() + "/PGLogs");
        if(!dir.exists()) {
            dir.mkdirs();
        }

        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyyMMdd_HHmmss");
        File extDbFile = new File(dir.getAbsolutePath() + "/logs_" + getPackageName() + "_" + dateFormat.format(new Date(System.currentTimeMillis())) + ".db");
        File databaseFile = new File (Logger.INSTANCE.getDatabasePath());
        try (FileOutputStream fos = new FileOutputStream(extDbFile);
             FileInputStream fis = new FileInputStream(databaseFile)) {
            int read = 0;
            int bufferSize = 1000;
            byte[] buffer = new byte[bufferSize];
            if(( read = fis.read(buffer, 0, bufferSize)) > 0){
                fos.write(buffer, 0, read);
                while(true){
                    read = fis.read(buffer, 0, bufferSize);
                    if(read > 0){
                        fos.write(buffer, 0, read);
                    } else {
                        break;
                    }
                }
            }


        } catch (IOException e) {
            e.printStackTrace();
            Toast.makeText(this, "Log not saved: " + e.getMessage(), Toast.LENGTH_LONG).show();
            return;
        }

        Toast.makeText(this, "Log saved at: " + extDbFile.getAbsolutePath(), Toast.LENGTH_LONG).show();
    }

}
