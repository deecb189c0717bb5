package com.evtaria.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;

import com.evtaria.api.PGAgent;
import com.evtaria.api.TestHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

@RunWith(RobolectricTestRunner.class)
public class LoggerTest {

    /**
     * Counts rows with exactly this message, reading the logger's own database file.
     */
    private static long rows(String message) {
        SQLiteDatabase db = SQLiteDatabase.openDatabase(Logger.INSTANCE.getDatabasePath(), null, SQLiteDatabase.OPEN_READONLY);
        long count = DatabaseUtils.queryNumEntries(db, "logs", "message = ?", new String[] {message});
        db.close();
        return count;
    }

    private static void broadcast(TestHost host, String action) {
        host.app.sendBroadcast(new Intent(action).putExtra("package", host.app.getPackageName()));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /**
     * logEvent("first") is stored as SESSION_CLICK_EVENT_first, the message rows() looks for.
     */
    @Test
    public void theLogSwitchesSetALevelKeptAcrossRestarts() throws Exception {
        TestHost host = new TestHost();
        host.register(PGAgent.NONE);

        broadcast(host, "com.pg.ENABLE_LOGS");
        PGAgent.logEvent("first");
        TestHost.await(() -> rows("SESSION_CLICK_EVENT_first") == 1);

        // Closing and re-initialising the logger must keep the level the broadcast turned on.
        Logger.INSTANCE.close();
        Logger.INSTANCE.init(host.app);
        PGAgent.logEvent("second");
        TestHost.await(() -> rows("SESSION_CLICK_EVENT_second") == 1);

        broadcast(host, "com.pg.DISABLE_LOGS");
        PGAgent.logEvent("third");
        // There is no row to wait for here, so the test sleeps 300 ms before checking that none
        // was written.
        Thread.sleep(300);
        assertEquals(0, rows("SESSION_CLICK_EVENT_third"));

        // Info logs go to logcat only, after a restart too
        PGAgent.setInfoLogStatus(host.app, true);
        Logger.INSTANCE.init(host.app);
        Logger.INSTANCE.info("Host", "info line");
        assertTrue(ShadowLog.getLogsForTag("Host").stream().anyMatch(log -> log.msg.equals("info line")));
        Thread.sleep(300);
        assertEquals(0, rows("info line"));
    }
}
