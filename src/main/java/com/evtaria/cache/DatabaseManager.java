/*
 * Process-wide singleton around one EventLogDatabase, named after the "username" preference plus
 * ".db". open must succeed before the other calls do anything; until then, or after close, every
 * wrapper returns 0, false or null, or does nothing. Inserts go through submitAsync, which runs
 * them on a single worker thread and reports the result to a callback. open, close,
 * deleteEventsUpTo and the insert task synchronize on the instance, while the other wrappers read
 * the field without locking.
 */
package com.evtaria.cache;

import android.content.Context;
import android.util.Pair;

import com.evtaria.sensor.service.SensorPrefs;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

public enum DatabaseManager {
    INSTANCE;

    public interface ResultCallback {
        void onResult(HashMap<String, Object> result);
    }

    private static final String TAG = DatabaseManager.class.getSimpleName();

    /**
     * Null whenever no database is open, and every wrapper checks it before use.
     */
    private EventLogDatabase database = null;
    /**
     * Created in open, so submitAsync needs open to have run at least once.
     */
    private ScheduledExecutorService executor;

    public final boolean open(Context context) {
        // The single-thread executor is created by the first open and kept for later ones.
        if (executor == null) {
            executor = Executors.newScheduledThreadPool(1);
        }
        return openDatabase(context);
    }

    /**
     * Returns false for a null context. An existing database object is reused, so the name only
     * takes effect when none is held. A failed open clears the field so the next call builds a
     * fresh object.
     */
    private synchronized boolean openDatabase(Context context) {
        if (context == null) {
            return false;
        }
        String username = SensorPrefs.getString(context, "username");
        // For example, the username "user1" gives the file name "user1.db".
        String name = username + ".db";
        if (database == null) {
            database = new EventLogDatabase(context.getApplicationContext(), name);
        }
        boolean result = database.openDatabase();
        if (!result) {
            database = null;
        }
        return result;
    }

    public final synchronized void close() {
        if (database !=  null) {
            database.close();
            database = null;
        }
    }

    public final synchronized int deleteEventsUpTo(int id) {
        int result = 0;
        if (database != null) {
            result = database.deleteEventsUpTo(id);
        }
        return result;
    }

    public final Pair<Integer, String> getFirstEvents(int max) {
        if (database != null) {
            return database.getFirstEvents(max);
        }
        return null;
    }

    public final boolean hasPending() {
        // True only when a database is open and its event log count is above zero.
        if (database != null && database.getEventLogCount() > 0) {
            return true;
        }
        return false;
    }

    public final int insertEventMarker(long time) {
        int result = 0;
        if (database != null) {
            result = database.insertEventMarker(time, 3);
        }
        return result;
    }

    public final boolean hasEventsBefore(long time) {
        boolean result = false;
        if (database != null) {
            result = database.hasEventsBefore(time);
        }
        return result;
    }

    public final Pair<Integer, String> takeEventsBefore(long time) {
        if (database != null) {
            return database.takeEventsBefore(time, 1);
        }
        return null;
    }

    public final Pair<Integer, String> takeEventsBeforeLimit(long time, long max) {
        if (database != null) {
            return database.takeEventsBeforeLimit(time, max);
        }
        return null;
    }

    public final Pair<Integer, String> getEventsUpTo(long max) {
        if (database != null) {
            return database.getEventsUpTo(max);
        }
        return null;
    }

    public final String getUserProfile() {
        if (database != null) {
            return database.getUserProfile();
        }
        return null;
    }

    public final int saveUserProfile(String user, String profile) {
        int result = 0;
        if (database != null) {
            result = database.saveUserProfile(user, profile);
        }
        return result;
    }

    public final void clearUserProfile() {
        if (database != null) {
            database.clearUserProfile();
        }
    }

    /**
     * The task is scheduled with no delay on the single-thread executor, so the caller returns at
     * once and inserts run one at a time off the calling thread. The callback runs on that worker
     * thread and gets a map whose "ret" key holds insertEvent's result, or -1 if no database was
     * open when the task ran.
     */
    public final synchronized void submitAsync(JSONObject json, ResultCallback callback) {
        Runnable task = new Runnable() {
            @Override
            public final void run() {
                Integer result = -1;
                // Holds the lock that close takes, so the database stays open for the insert
                synchronized (DatabaseManager.this) {
                    if (database != null) {
                        result = database.insertEvent(json);
                    }
                }
                // The result map and callback come after the lock is released, so a slow callback
                // does not hold up close or other synchronized calls.
                HashMap<String, Object> map = new HashMap<String, Object>();
                map.put("ret", result);
                if (callback != null) {
                    callback.onResult(map);
                }
            }
        };
        executor.schedule(task, 0, TimeUnit.MILLISECONDS);
    }

    // Closes the database and deletes it; this call is blocking
    public final void deleteDatabase(Context context) {
        // The database is closed before its file is removed, and the field is cleared, so later
        // wrappers see no database.
        close();
        // The same name as used when opening
        String databaseName = SensorPrefs.getString(context, "username") + ".db";
        context.deleteDatabase(databaseName);
    }
}
