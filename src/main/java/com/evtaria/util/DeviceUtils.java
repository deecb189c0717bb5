package com.evtaria.util;

import android.content.Context;
import android.os.Build;
import android.os.Looper;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;

import com.google.android.gms.ads.identifier.AdvertisingIdClient;
import com.google.android.gms.common.GooglePlayServicesNotAvailableException;
import com.google.android.gms.common.GooglePlayServicesRepairableException;

import com.evtaria.sensor.service.SensorPrefs;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Static helpers for device identity, device info, passwords, debug detection and advertising-ID
 * lookup.
 */
public class DeviceUtils {
    private static final String TAG = DeviceUtils.class.getSimpleName();

    private static JSONObject deviceInfo;

    private DeviceUtils() {

    }

    public static String generateUuid() {
        return UUID.randomUUID().toString();
    }

    /**
     * Prefers the ID stored in preferences and falls back to the persistent ID when that is empty
     * or null.
     */
    public static String getDeviceId(Context context) {
        String id = SensorPrefs.getDeviceId(context);
        Logger.INSTANCE.debug(TAG, "Id : " + id);
        if (TextUtils.isEmpty(id)) {
            id = DeviceUtils.getPersistentId(context);
            Logger.INSTANCE.debug(TAG, "Persistent Id : " + id);
        }
        return id;
    }

    /**
     * Returns ANDROID_ID unless it equals one fixed value. In that case it uses the telephony
     * device ID, and if that is null, a random UUID made once and kept in the preferences.
     */
    public static String getPersistentId(Context context) {
        final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
        if (!"9774d56d682e549c".equals(androidId)) {
            return androidId;
        } else {
            String deviceId = ((TelephonyManager)context.getSystemService(Context.TELEPHONY_SERVICE)).getDeviceId();
            if (deviceId == null && TextUtils.isEmpty(SensorPrefs.getString(context, "random_id"))) {
                SensorPrefs.setString(context, "random_id", UUID.randomUUID().toString());
            }
            return deviceId != null ? deviceId : SensorPrefs.getString(context, "random_id");
        }
    }

    /**
     * One shared JSONObject is reused and overwritten on each call, so every caller holds the same
     * instance.
     */
    public static JSONObject getDeviceInfo(Context context) {
        if (deviceInfo == null) {
            deviceInfo = new JSONObject();
        }

        try {
            deviceInfo.putOpt("operating_system", "android " + Build.VERSION.RELEASE);
            deviceInfo.putOpt("model", Build.MODEL);
            // putOpt skips a null value but leaves any key written by an earlier call in place.
            deviceInfo.putOpt("device_id", SensorPrefs.getDeviceId(context));
            deviceInfo.putOpt("device_id_type", SensorPrefs.getDeviceIdType(context));
            deviceInfo.putOpt("manufacturer", Build.MANUFACTURER);
        } catch (JSONException e) {
            Logger.INSTANCE.debug(TAG, e.getMessage());
        }
        return deviceInfo;
    }

    public static String getSdkVersion() {
        return "1.8.0-b6";
    }

    /**
     * The length lies between minLen and maxLen; it holds minUpAlph uppercase letters, minDigits
     * digits and one symbol, and lowercase letters in the remaining slots.
     */
    public static String generatePassword(final int minLen,
                                          final int maxLen,
                                          final int minLowAlph,
                                          final int minUpAlph,
                                          final int minDigits) {

        final String LOW_ALPH = "abcdefghijklmnopqrstuvwxyz";
        final String UP_ALPH = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        final String NUMS = "0123456789";
        final String OTHERS = "!@#$%^&*_=+-/";

        SecureRandom srand = new SecureRandom();
        // Length is minLen to maxLen characters inclusive, for example 7 plus a draw of 25 gives 32.
        final int NUM_CHARS = minLen + srand.nextInt(maxLen - minLen + 1);
        char[] password = new char[NUM_CHARS];
        int position = 0;

        // Places the uppercase letters, the digits and one symbol at distinct random slots.
        for (position = 0; position < minUpAlph; ++position) {
            int randomPosition = pickUnusedIndex(srand, NUM_CHARS, password);
            password[randomPosition] = UP_ALPH.charAt(srand.nextInt(UP_ALPH.length()));
        }

        for (position = 0; position < minDigits; ++position) {
            int randomPosition = pickUnusedIndex(srand, NUM_CHARS, password);
            password[randomPosition] = NUMS.charAt(srand.nextInt(NUMS.length()));
        }

        for (position = 0; position < 1; ++position) {
            int randomPosition = pickUnusedIndex(srand, NUM_CHARS, password);
            password[randomPosition] = OTHERS.charAt(srand.nextInt(OTHERS.length()));
        }

        // Fill the remaining empty slots with lowercase letters
        for (position = 0; position < NUM_CHARS; ++position) {
            final char val = password[position];

            // A char value of 0 marks a slot not yet filled by the placements above.
            if (val == 0) {
                password[position] = LOW_ALPH.charAt(srand.nextInt(LOW_ALPH.length()));
            }
        }

        return new String(password);
    }

    /**
     * Retries until it finds a slot still holding 0. This terminates because at most 3 of at least
     * 7 slots are filled.
     */
    private static int pickUnusedIndex(SecureRandom srand, final int NUM_CHARS, char[] password) {
        int position = srand.nextInt(NUM_CHARS);

        while (password[position] != 0) {
            position = srand.nextInt(NUM_CHARS);
        }

        return position;
    }

    /**
     * Returns true only if the debug settings class can be loaded and instantiated on this
     * context's class loader.
     */
    public static boolean hasDebugSettings(Context context) {
        boolean onDeviceSensorsOnly = false;
        String className = "com.evtaria.api.debug.PGSettings";

        ClassLoader classLoader = context.getClassLoader();
        try {
            Logger.INSTANCE.debug("PGUtils", "Loading class: " + className);
            Class clazz = classLoader.loadClass(className);
            clazz.newInstance();
            onDeviceSensorsOnly = true;
        } catch (ClassNotFoundException e) {
            Logger.INSTANCE.debug("PGUtils", "Class not found excpetion loading: " + className);
        } catch (InstantiationException e) {
            Logger.INSTANCE.debug("PGUtils", "InstantiationException excpetion loading: " + className);
        } catch (IllegalAccessException e) {
            Logger.INSTANCE.debug("PGUtils", "Ill excpetion loading: " + className);
        }
        return onDeviceSensorsOnly;
    }

    public static String getFormattedTimestamp() {
        Date date = new Date(System.currentTimeMillis());
        // Uses a 24-hour clock and the default locale, for example "15:04:05 01-02-2024".
        SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
        return sdf.format(date);
    }

    /**
     * resultCode 0 means success. 1 to 5 identify the failure listed in fetchAdvertisingId, and
     * the ID is then null.
     */
    public interface AdIdCallback {
        void onResult(int resultCode, String advertisingId, boolean limitTracking);
    }

    /**
     * For fetching Google Play Services Advertising ID
     *
     * @param callback Callback which handles the result.
     */
    public static void fetchAdvertisingId(final Context context, final AdIdCallback callback) {
        // getAdvertisingIdInfo must not run on the main thread, so the lookup runs on a new
        // thread.
        new Thread() {
            public void run() {
                String id = null;
                int resultCode = 0;
                boolean limitTracking = false;
                // Gives the thread a Looper, so a callback that uses a Handler or the Looper can
                // work from here.
                Looper.prepare();

                try {
                    final AdvertisingIdClient.Info info = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    id = info.getId();
                    limitTracking = info.isLimitAdTrackingEnabled();
                } catch (IOException e) {
                    resultCode = 1; // IOException in AdvertisingIdClient.getAdvertisingIdInfo(Context)
                } catch (IllegalStateException e) {
                    resultCode = 3; // IllegalStateException in AdvertisingIdClient.getAdvertisingIdInfo(Context)
                } catch (GooglePlayServicesNotAvailableException e) {
                    resultCode = 4; // GooglePlayServicesNotAvailableException in AdvertisingIdClient.getAdvertisingIdInfo(Context)
                } catch (GooglePlayServicesRepairableException e) {
                    resultCode = 5; // GooglePlayServicesRepairableException in AdvertisingIdClient.getAdvertisingIdInfo(Context)
                } catch (Exception e) {
                    resultCode = 2; // Unhandled exception in AdvertisingIdClient.getAdvertisingIdInfo(Context)
                }

                // The callback runs on this worker thread, not on the main thread.
                callback.onResult(resultCode, id, limitTracking);
                // loop() blocks until the Looper quits, so this thread stays alive after the
                // callback returns.
                Looper.loop();
                super.run();
            }
        }.start();
    }
}
