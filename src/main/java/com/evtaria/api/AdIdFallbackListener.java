package com.evtaria.api;

import android.app.Application;
import android.text.TextUtils;

import com.evtaria.sensor.service.SensorPrefs;
import com.evtaria.util.DeviceUtils;
import com.evtaria.util.DeviceUtils.AdIdCallback;
import com.evtaria.util.Logger;

/**
 * Used for the first lookup. Unlike AdIdChangeListener, it always stores an ID and always sends a
 * registration at the end.
 */
final class AdIdFallbackListener implements AdIdCallback {
    private Application application;
    private String appKey;
    private boolean sendFlag;

    AdIdFallbackListener(Application application, String appKey, boolean sendFlag) {
        this.application = application;
        this.appKey = appKey;
        this.sendFlag = sendFlag;
    }

    @Override
    public void onResult(int errorCode, String advertisingID, boolean limitTracking) {
        Logger.INSTANCE.debug(PGAgent.TAG, "Error code: " + errorCode + " CurrentID: " + advertisingID + " isLat: " + limitTracking);
        String currentUserId = SensorPrefs.getDeviceId(application);
        String usedAdType = SensorPrefs.getDeviceIdType(application);
        switch (errorCode) {
            case 0:
                // On success the disabled flag simply follows the device's limit-tracking setting.
                PGAgent.disabled = limitTracking;
                if (!TextUtils.equals(currentUserId, advertisingID) && TextUtils.equals(usedAdType, "IDFA")) {
                    Logger.INSTANCE.debug(PGAgent.TAG, "Advertising ID mismatched");

                    // The log level is kept across resetUserData, which wipes preferences.
                    int logLevel = SensorPrefs.getInt(application, "loglevel", Logger.toLevelValue(Logger.LogLevel.DISABLED));
                    PGAgent.resetUserData(application);
                    SensorPrefs.setInt(application, "loglevel", logLevel);
                }
                // An existing user moving from a persistent ID to an advertising ID is put into
                // registration state 5.
                if (!TextUtils.isEmpty(SensorPrefs.getAccessToken(application)) && !"IDFA".equals(usedAdType)) {
                    SensorPrefs.scheduleDeviceInfoPush(application, 5);
                }

                Logger.INSTANCE.debug(PGAgent.TAG, "Advertising ID : " + advertisingID);
                SensorPrefs.setDeviceId(application, advertisingID, "IDFA");
                break;
            default: // AdvertisingIdClient.getAdvertisingIdInfo(Context) failed
                // Without an advertising ID the limit-tracking setting is unknown, so the agent
                // stays enabled.
                PGAgent.disabled = false;
                Logger.INSTANCE.debug(PGAgent.TAG, "Failed to get Google Advertising ID. Using persistent ID");
                String persistentUserId = DeviceUtils.getPersistentId(application);
                SensorPrefs.setDeviceId(application, persistentUserId, "IDFV");
                // This mirrors the success branch: state 5 is set only for an existing user whose
                // ID type changes.
                if (!TextUtils.isEmpty(SensorPrefs.getAccessToken(application)) && !"IDFV".equals(usedAdType)) {
                    SensorPrefs.scheduleDeviceInfoPush(application, 5);
                }
                break;
        }

        // Runs on every path, including both success and failure.
        PGAgent.initSdk(application, appKey, sendFlag);
    }
}
