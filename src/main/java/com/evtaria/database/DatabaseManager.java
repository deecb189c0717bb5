package com.evtaria.database;

import android.content.Context;
import android.util.Pair;

import java.util.HashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.json.JSONObject;

/**
 * Single-instance owner of the helper and of the one-thread executor used for async inserts.
 */
public enum DatabaseManager
{
    INSTANCE;

    private SensorDatabaseHelper database = null;

    private ScheduledExecutorService executor;

    public interface ResultCallback
    {
        public void onResult(HashMap<String, Object> result);
    }

    /**
     * Creates the background executor and opens the database.
     *
     * @param context the context Activity
     * @return true if open database succeeds
     */
    public final boolean initialize(Context context)
    {
        // The first call creates the executor; later calls keep it.
        if (executor == null)
            executor = Executors.newScheduledThreadPool(1);
        return openDatabase(context);
    }

    /**
     * Opens the database named after the user name stored in preferences.
     * If opening fails, the helper is discarded.
     *
     * @param context the context Activity
     * @return true if open database succeeds
     */
    private synchronized boolean openDatabase(Context context)
    {
        if (context == null)
            return false;

        // The database file is named after the stored user name, so each user gets a separate
        // file.
        final String userName = com.evtaria.sensor.service.SensorPrefs.getString(context, "username");
        if (database == null)
            database = new SensorDatabaseHelper(context.getApplicationContext(), userName);

        // On failure the helper is dropped, so a later call builds a new one.
        boolean opened = database.openDatabase();
        if (!opened)
            database = null;

        return opened;
    }

    /**
     * Closes the database and releases the helper.
     */
    public final synchronized void close()
    {
        if (database != null)
        {
            database.close();
            database = null;
        }
    }

    /**
     * Only this method, openDatabase, close and the insertEventLogAsync task lock on the instance;
     * the other methods read the field without the lock.
     */
    public final synchronized int deleteEventLogs(int last_id)
    {
        int nRows = 0;
        if (database != null)
        {
            nRows = database.deleteEventLogs(last_id);
        }
        return nRows;
    }

    public final Pair<Integer, String> getEventLogsLimit(int limit)
    {
        if (database != null)
            return database.getEventLogsLimit(limit);
        else
            return null;
    }

    public final boolean hasEvents()
    {
        int ncount = 0;
        if (database != null)
            ncount = database.countEventLogs();

        return ncount > 0;
    }

    public final int insertEvent(long time)
    {
        if (database != null)
            return database.insertEventRecord(time);
        else
            return 0;
    }

    public final boolean hasEventLogsBefore(long time)
    {
        if (database != null)
            return database.hasEventLogsBefore(time);
        else
            return false;
    }

    public final Pair<Integer, String> getEventLogsFirst(long time)
    {
        if (database != null)
            return database.getEventLogsBefore(time, 1);
        else
            return null;
    }

    public final Pair<Integer, String> getEventLogsBeforeLimit(long time, long limit)
    {
        if (database != null)
            return database.getEventLogsBeforeLimit(time, limit);
        else
            return null;
    }

    public final Pair<Integer, String> getEventLogsUpToLength(long maxlength)
    {
        if (database != null)
            return database.getEventLogsUpToLength(maxlength);
        else
            return null;
    }

    public final String getUserProfile()
    {
        if (database != null)
            return database.getUserProfile();
        else
            return null;
    }

    public final int saveUserProfile(String user, String profile)
    {
        if (database != null)
            return database.saveUserProfile(user, profile);
        else
            return 0;
    }

    public final void clearUserProfile()
    {
        if (database != null)
            database.clearUserProfile();
    }

    /**
     * The insert runs on the executor thread, and the callback is called there too with the row id
     * under "ret", or -1 when there is no open database.
     */
    public final synchronized void insertEventLogAsync(JSONObject eventLog,
                                                       final ResultCallback callback)
    {
        Runnable task = new Runnable()
        {
            @Override
            public void run()
            {
                Integer id = -1;
                // Holds the lock that close takes, so the database stays open for the insert
                synchronized (DatabaseManager.this)
                {
                    if (database != null)
                    {
                        id = database.insertEventLog(eventLog);
                    }
                }

                final HashMap<String, Object> returnValues = new HashMap<String, Object>();
                returnValues.put("ret", id);
                if (callback != null)
                    callback.onResult(returnValues);
            }
        };

        // Throws if initialize has not yet created the executor.
        executor.schedule(task, 0, TimeUnit.MILLISECONDS);
    }

    public final void deleteDatabase(Context context)
    {
        close();
        // Deletes the file named by the current stored user name; it must match the name used when
        // the database was opened.
        context.deleteDatabase(com.evtaria.sensor.service.SensorPrefs.getString(context, "username"));
    }
}
