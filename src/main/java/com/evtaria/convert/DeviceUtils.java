/*
 * Static helpers for device identity, device description, random passwords, a debug-class probe,
 * timestamps and the advertising id. getDeviceId reads the id saved in SensorPrefs and falls back
 * to getHardwareId, which tries ANDROID_ID, then the telephony device id, then a random UUID.
 * getDeviceInfo fills one JSONObject held in a static field and returns that same object on each
 * call. fetchAdvertisingId runs on its own thread and reports through AdvertisingIdListener.
 */
package com.evtaria.convert;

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
import com.evtaria.util.Logger;

import java.io.IOException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

public class DeviceUtils {

    private static final String tag     = DeviceUtils.class.getSimpleName();

    /**
     * Created lazily by getDeviceInfo and then shared, so every caller gets and changes the same
     * object.
     */
    private static JSONObject   deviceInfo;

    private DeviceUtils() {

    }
    
    public static String randomUuid() {
        return UUID.randomUUID().toString();
    }
    
    public static String getDeviceId(final Context context) {
        
        String id = SensorPrefs.getDeviceId(context);
        
        Logger.INSTANCE.debug(tag, "Id : " + id);
        
        // The fallback id is returned but not saved here, so when no id is stored and the fallback
        // ends at randomUuid, each call can give a different id.
        if (TextUtils.isEmpty(id)) {
            id = getHardwareId(context);
            Logger.INSTANCE.debug(tag, "Persistent Id : " + id);
        }
        return id;
    }
        
    public static String getHardwareId(Context mContext) {
        String id = Settings.Secure.getString(mContext.getContentResolver(),
                Settings.Secure.ANDROID_ID);
        
        String androidBug = "9774d56d682e549c";
        // A null ANDROID_ID also passes this test and is returned as null; only an exact match of
        // androidBug goes on to the telephony id.
        if (!androidBug.equals(id)) {
            return id;
        } else {
            final TelephonyManager tm = (TelephonyManager) mContext
                    .getSystemService(Context.TELEPHONY_SERVICE);

            final String tmDevice = tm.getDeviceId();
            if (tmDevice != null) {
                return tmDevice;
            }

            // Fall back to a random id
            return randomUuid();
        }
    }
    
    public static JSONObject getDeviceInfo(final Context context) {
        // Initialize device info
        if (deviceInfo == null) {
            deviceInfo = new JSONObject();
        }
        
        try {
            // putOpt does nothing when the value is null, so a key set on an earlier call keeps
            // its old value if SensorPrefs now returns null.
            deviceInfo.putOpt("operating_system", "android " + Build.VERSION.RELEASE);
            deviceInfo.putOpt("model",Build.MODEL);
            deviceInfo.putOpt("device_id", SensorPrefs.getDeviceId(context));
            deviceInfo.putOpt("device_id_type", SensorPrefs.getDeviceIdType(context));
            deviceInfo.putOpt("manufacturer",Build.MANUFACTURER);
        } catch (JSONException e) {
            Logger.INSTANCE.debug(tag, e.getMessage());
        }
        return deviceInfo;
    }
    
    public static String getLibraryVersion() {
        return "1.11.0-b5";
    }

    private static int nextFreeIndex(SecureRandom random, int length, char[] usedChars) 
    {
        // Precondition: at least one slot must still be 0, or the loop never ends; 0 marks a free
        // slot because a new char[] starts zeroed.
        int nextIndex = random.nextInt(length);
        
        while (usedChars[nextIndex] != 0)
        {
            nextIndex = random.nextInt(length);
        }
    
        return nextIndex;
    }
    
    public static String generatePassword(int upperCaseCount, int numericCount, int symbolsCount, int minLength, int maxLength)
    {
        String upperChars = "ABCDEFGHIJKLMNOPQRSTUVWXYZ";
        String numericChars = "0123456789";
        String lowerChars = "abcdefghijklmnopqrstuvwxyz";
        String symbols = "!@#$%^&*_=+-/";
        
        SecureRandom random = new SecureRandom();
        
        // Determine the actual length of the generated password (minLength to maxLength chars)
        int actualLength = random.nextInt(maxLength - minLength + 1) + minLength;
        // With min 8 and max 12, actualLength is nextInt(5) + 8, so 8 to 12. When maxLength is
        // below minLength, the bound is zero or negative and nextInt throws
        // IllegalArgumentException. The three counts together must not exceed actualLength, or
        // nextFreeIndex never returns.
        char[] password = new char[actualLength];
        
        // Place the random upper case chars
        for(int i = 0; i < upperCaseCount; i++) 
        {
            int nextIndex = nextFreeIndex(random, actualLength, password);
            int next = random.nextInt(upperChars.length());
            password[nextIndex] = upperChars.charAt(next);
        }
        
        // Place the random numeric characters
        for(int i = 0; i < numericCount; i++) 
        {
            int nextIndex = nextFreeIndex(random, actualLength, password);
            int next = random.nextInt(numericChars.length());
            password[nextIndex] = numericChars.charAt(next);
        }
        
        // Place the random symbol characters
        for(int i = 0; i < symbolsCount; i++) 
        {
            int nextIndex = nextFreeIndex(random, actualLength, password);
            int next = random.nextInt(symbols.length());
            password[nextIndex] = symbols.charAt(next);
        }
        
        // fill the remaining chars with lower case characters
        for(int i = 0 ; i < actualLength; i++) 
        {
            // A slot that no earlier loop claimed is still 0; with length 8 and one upper case
            // letter, one digit and one symbol, the other 5 slots become lower case.
            if (password[i] == 0)
            {
                 int next = random.nextInt(lowerChars.length());
                 password[i] = lowerChars.charAt(next);
            }
            
        }
        
        return new String(password);
    }
    
    public static boolean hasDebugSettings(Context context) {

        String className = "com.evtaria.api.debug.PGSettings";

        boolean hasLoaded = false;

        ClassLoader classLoader = context.getClassLoader();
        try {
            Logger.INSTANCE.debug("PGUtils", "Loading class: " + className);
            // True only if the class exists and its no-argument constructor runs; an exception
            // thrown by that constructor is not caught here.
            classLoader.loadClass(className).newInstance();
            hasLoaded = true;
        } catch (final ClassNotFoundException e) {
            Logger.INSTANCE.debug("PGUtils", "Class not found excpetion loading: " + className);
        } catch (final InstantiationException e) {
            Logger.INSTANCE.debug("PGUtils", "InstantiationException excpetion loading: " + className);
        } catch (final IllegalAccessException e) {
            Logger.INSTANCE.debug("PGUtils", "Ill excpetion loading: " + className);
        }
        return hasLoaded;
    }
    
    public static String getTimestamp(){
		Date date = new Date(System.currentTimeMillis());
		// A new formatter on each call, in the default time zone; SimpleDateFormat is not
		// thread-safe, so no instance is shared.
		SimpleDateFormat sdf = new SimpleDateFormat("HH:mm:ss dd-MM-yyyy");
		return sdf.format(date);
	}

    public interface AdvertisingIdListener{
        /**
         * errorCode is 0 on success and 1 to 5 on failure, as set in fetchAdvertisingId; on
         * failure id is null and isLimited is false.
         */
        public void onResult(int errorCode, String id, boolean isLimited);
    }

    public static void fetchAdvertisingId(final Context context, final AdvertisingIdListener callback) {

        Thread asyncThread = new Thread() {
            @Override
            public final void run() {

                // Gives this worker thread a Looper so the callback can post work to it; the
                // blocking getAdvertisingIdInfo call runs here, off the caller's thread.
                Looper.prepare();

                AdvertisingIdClient.Info advInfo = null;
                String advertisingId = null;
                boolean isLimitAdTrackingEnabled = false;
                int errorCode;

                try {

                    advInfo = AdvertisingIdClient.getAdvertisingIdInfo(context);
                    advertisingId = advInfo.getId();
                    isLimitAdTrackingEnabled = advInfo.isLimitAdTrackingEnabled();
                    errorCode = 0;     // SUCCESS

                } catch (IOException e) {
                    errorCode = 1;     // IO_ERROR
                } catch (IllegalStateException e) {
                    errorCode = 3;     // ILLEGAL_STATE
                } catch (GooglePlayServicesNotAvailableException e) {
                    errorCode = 4;     // GOOGLE_PLAY_SERVICES_NOT_AVAILABLE
                } catch (GooglePlayServicesRepairableException e) {
                    errorCode = 5;     // GOOGLE_PLAY_SERVICES_REPAIRABLE
                } catch (Exception e) {
                    errorCode = 2;     // ERROR
                }

                // The callback runs on this worker thread, not on the thread that called
                // fetchAdvertisingId, and each call starts a new thread.
                callback.onResult(errorCode, advertisingId, isLimitAdTrackingEnabled);
                // The loop runs what the callback posted, then ends with the thread
                Looper.myLooper().quitSafely();
                // Because quitSafely comes first, loop handles only messages already due and then
                // returns, so posts delayed into the future are dropped.
                Looper.loop();

                super.run();
            }
        };
        asyncThread.start();
    }
}
