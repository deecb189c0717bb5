package com.evtaria.api;

import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Application;
import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Bundle;
import android.os.Looper;
import android.provider.Settings;

import com.evtaria.cache.DatabaseManager;
import com.evtaria.sensor.service.SensorPrefs;
import com.evtaria.sensor.service.SensorService;
import com.evtaria.stubs.StubServer;
import com.evtaria.util.Logger;

import java.io.File;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/**
 * Test helper: a host app under Robolectric, its server address pointed at the stand-in.
 */
public final class TestHost {

    /**
     * A check that await polls. An exception thrown here is not caught, so it ends the wait and
     * the test.
     */
    public interface Condition {
        boolean holds() throws Exception;
    }

    /**
     * The part before the colon is the client id, the one SensorsTest passes to
     * StubServer.disableClient.
     */
    public static final String API_KEY = "1234:secret";

    public final StubServer server;
    public final Application app;

    public TestHost() throws Exception {
        // The SDK's singletons outlive a test's application
        DatabaseManager.INSTANCE.close();
        Logger.INSTANCE.close();
        server = new StubServer();
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.RECEIVE_BOOT_COMPLETED", "android.permission.INTERNET",
                "android.permission.ACCESS_NETWORK_STATE", "android.permission.WAKE_LOCK",
                "android.permission.READ_PHONE_STATE", "android.permission.WRITE_EXTERNAL_STORAGE",
                "android.permission.CHANGE_WIFI_MULTICAST_STATE", "android.permission.CHANGE_WIFI_STATE");
        Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "a1b2c3d4e5f60718");
        Bundle meta = new Bundle();
        meta.putString("com.evtaria.SERVER_URL", server.url());
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName())
                .applicationInfo.metaData = meta;
    }

    /**
     * PGAgent.init as a host app calls it; returns once the user is registered, the service the
     * SDK started runs, and the device info reached the server.
     */
    public StubServer.User register(int flags) throws Exception {
        PGAgent.init(app, API_KEY, flags, true);
        // Both conditions are needed because startService below runs that very start request.
        await(() -> SensorPrefs.isRegistered(app) && shadowOf(app).peekNextStartedService() != null);
        // The tests upload as often as they need
        server.users().get(0).settings.put("min_upload_gap", "0");
        // The service started here fetches the settings with the zero gap. The wait below checks
        // that it was stored; -1 means not stored yet.
        startService();
        await(() -> SensorPrefs.isDeviceInfoSent(app) && SensorPrefs.getLong(app, "min_upload_gap", -1) == 0);
        return server.users().get(0);
    }

    /** Runs the service that the SDK last asked Android to start. */
    public SensorService startService() {
        // getNextStartedService removes the intent from the queue, so each call runs the next
        // pending start request.
        Intent intent = shadowOf(app).getNextStartedService();
        return Robolectric.buildService(SensorService.class, intent).create().startCommand(0, 1).get();
    }

    /** The events in the SDK's cache, once the background stores have settled. */
    public int cachedEvents() throws Exception {
        // The cache file is named after the stored username, so this works only after register.
        File file = app.getDatabasePath(SensorPrefs.getString(app, "username") + ".db");
        long count = -1;
        // Re-reads the count every 200 ms until two reads agree. Since count starts at -1 and last
        // at -2, the loop always reads at least twice: first -1 becomes N1, then N1 becomes N2,
        // ending when N2 equals N1.
        for (long last = -2; count != last; Thread.sleep(200)) {
            last = count;
            SQLiteDatabase db = SQLiteDatabase.openDatabase(file.getPath(), null, SQLiteDatabase.OPEN_READONLY);
            count = DatabaseUtils.queryNumEntries(db, "event_log_tbl");
            db.close();
        }
        return (int) count;
    }

    /** Fires the SDK's repeating upload alarm and runs the service start it asks for. */
    public void uploadRun() throws Exception {
        AlarmManager alarmManager = app.getSystemService(AlarmManager.class);
        // Peeks without removing the alarm and sends its PendingIntent. This throws
        // NullPointerException if no alarm is scheduled.
        shadowOf(alarmManager).peekNextScheduledAlarm().operation.send();
        startService();
    }

    /** Waits for background work and the main thread's callbacks until the condition holds. */
    public static void await(Condition condition) throws Exception {
        // 20 seconds at most; fail throws AssertionError, which ends the loop.
        long end = System.currentTimeMillis() + 20000;
        while (!condition.holds()) {
            if (System.currentTimeMillis() > end) {
                fail("timed out");
            }
            // Runs the callbacks posted to the main thread, which background work may be waiting
            // on. The sleep gives other threads time to run.
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
    }
}
