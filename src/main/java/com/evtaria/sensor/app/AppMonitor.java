package com.evtaria.sensor.app;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ResolveInfo;
import android.os.Handler;

import com.evtaria.api.PGAgent;
import com.evtaria.api.PGSensorState;
import com.evtaria.sensor.service.EventLogManager;
import com.evtaria.util.Logger;

import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * The monitor to capture app list. It listens to package change and periodically
 * fetches installed app list.
 */
public final class AppMonitor {

    protected Context context;
    private Handler handler;

    private int intervalMs;

    private BroadcastReceiver appReceiver;

    private long lastFetchMillis;

    private JSONObject reportJson;

    private Runnable periodicFetch;

    protected Runnable fetchOnce;

    public AppMonitor(Context context) {
        handler = new Handler();
        intervalMs = 60 * 60 * 1000;
        appReceiver = null;
        lastFetchMillis = 0;
        periodicFetch = new Runnable() {
            @Override
            public void run() {
                if(PGAgent.sensorState(AppMonitor.this.context, PGAgent.APP) == PGSensorState.SENSOR_STATE_ENABLED) {
                    fetchInstalledApps();
                }
                handler.postDelayed(periodicFetch, intervalMs);
            }
        };
        fetchOnce = new Runnable(){
            @Override
            public void run(){
                fetchInstalledApps();
                handler.removeCallbacks(fetchOnce);
            }
        };
        this.context = context;
    }

    public AppMonitor() {
    }

    public final void start(int interval) {
        stop();
        intervalMs = 60 * 60 * 1000;

        if (appReceiver == null) {
            appReceiver = new AppReceiver(this);
            IntentFilter intentFilter = new IntentFilter();
            intentFilter.addAction(Intent.ACTION_PACKAGE_ADDED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_REMOVED);
            intentFilter.addAction(Intent.ACTION_PACKAGE_CHANGED);
            intentFilter.addDataScheme("package");
            context.registerReceiver(appReceiver, intentFilter);
        }

        handler.post(periodicFetch);
    }



    public final void stop() {
        if (appReceiver != null) {
            try {
                this.context.unregisterReceiver(appReceiver);
            } catch (Exception e) {
            }
            appReceiver = null;
        }

        handler.removeCallbacks(periodicFetch);
    }


    private static final class AppReceiver
            extends BroadcastReceiver {
        private AppMonitor monitor;

        AppReceiver(AppMonitor m) {
            monitor = m;
        }

        @Override
        public final void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            Logger.INSTANCE.debug("AppMonitor", " Received action" + action);
            if ((action.equals(Intent.ACTION_PACKAGE_ADDED) &&
                    !intent.getBooleanExtra(Intent.EXTRA_REPLACING, false)) ||
                    action.equals(Intent.ACTION_PACKAGE_CHANGED) ||
                    action.equals(Intent.ACTION_PACKAGE_REMOVED)) {
                monitor.fetchInstalledApps();
            }
        }
    }

    private void sendAppData(JSONArray jApps, int appType) {
        if (reportJson == null) {
            reportJson = new JSONObject();
        }

        try {
            reportJson.putOpt("apps", jApps);
            reportJson.putOpt("appType", appType);
            EventLogManager.INSTANCE.sendEvents(reportJson);
        } catch (JSONException e) {
        }
    }


    final void fetchInstalledApps() {

        long now = System.currentTimeMillis();
        if (now - lastFetchMillis < 10 * 60 * 1000) {// Prevent fetching too frequently.
            return;
        }

        lastFetchMillis = now;

        Logger.INSTANCE.debug("", "BACKGROUND_FETCH_START_APP");

        Logger.INSTANCE.debug("AppMonitor", "Logging installed apps");
        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List<ResolveInfo> apps = context.getPackageManager().queryIntentActivities(mainIntent, 0);
        try {
            JSONArray ja = new JSONArray();
            int index = 0;
            String appName = "";
            String sep = ",";
            for (ResolveInfo ai : apps) {

                if (ai.activityInfo != null) {
                    ja.put(index++, ai.activityInfo.packageName);
                    appName += (ai.activityInfo.packageName + sep);
                }

            }

            Logger.INSTANCE.debug("", "LOG_EVENT_201_1");
            Logger.INSTANCE.debug("", "APPS_SCANNED_LIST_(" + appName + ")");

            /**
             * Send 1 for scanned and 2 for running apps
             */
            sendAppData(ja, 1);// Scanned.
        } catch (JSONException e) {
        }

        logRunningApps();

        Logger.INSTANCE.debug("", "BACKGROUND_FETCH_END_APP");
    }

    private void logRunningApps() {
        Logger.INSTANCE.debug("AppMonitor", "Logging running apps");

        ActivityManager am = ((ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE));


        List<ActivityManager.RunningAppProcessInfo> procInfos = am.getRunningAppProcesses();

        try {
            JSONArray ja = new JSONArray();
            int index = 0;
            String appName = "";
            String sep = ",";
            for (ActivityManager.RunningAppProcessInfo ai : procInfos) {

                ja.put(index++, ai.processName);
                appName += (ai.processName + sep);

            }

            sendAppData(ja, 2);// running
            Logger.INSTANCE.debug("", "LOG_EVENT_201_2");
            Logger.INSTANCE.debug("", "APP_RUNNING_LIST_(" + appName + ")");
        } catch (JSONException e) {
        }
    }

    public static void checkArgument(boolean expression, String messageTemplate, long value) {
        if (!expression) {
            throw new IllegalArgumentException(String.format(messageTemplate, Long.valueOf(value)));
        }
    }


}
