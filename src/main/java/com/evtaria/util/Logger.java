/*
 * Process-wide logger that stores filtered log lines in a local SQLite database named logs, with a
 * logs table for leveled messages and an httplog table for raw HTTP text. The level decides which
 * calls are recorded; it is persisted through SensorPrefs under "loglevel" and reloaded by open,
 * which init calls, so init must run before anything is written. Each write checks that the
 * database is open, builds a row and inserts it on a new thread that synchronizes on the logger,
 * the same monitor open and close use, so an insert never runs on a database being closed.
 */
package com.evtaria.util;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import com.evtaria.sensor.service.SensorPrefs;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public enum Logger {
    INSTANCE;

    /**
     * Starts as DISABLED until open reads the saved level, so the verbose call in the constructor
     * writes nothing.
     */
    private LogLevel level = LogLevel.DISABLED;
    /**
     * Package-visible so LogWriter can check it and insert into it; null until open succeeds and
     * again after close.
     */
    SQLiteDatabase database;

    private ArrayList<LogListener> listeners = new ArrayList<LogListener>();

    Logger() {
        verbose("Logger", "\n------------> Start new run <---------------\n");
    }

    public static enum LogLevel {VERBOSE, DEBUG, ERROR, RELEASE, DISABLED}

    public interface LogListener {
    }

    public final void init(Context context) {
        open(context);
    }

    /**
     * The ENABLE_LOGS and DISABLE_LOGS switch: every level, or none.
     */
    public final void setLogsEnabled(Context context, boolean enabled) {
        // Delegates to setVerboseEnabled, so false stores DISABLED, not RELEASE.
        setVerboseEnabled(context, enabled);
    }

    public final void setReleaseEnabled(Context context, boolean enabled) {
        if (enabled) {
            level = LogLevel.RELEASE;
        } else {
            level = LogLevel.DISABLED;
        }
        // Persisted immediately so the next open restores the same level.
        saveLevel(context);
    }

    public final void setVerboseEnabled(Context context, boolean enabled) {
        if (enabled) {
            level = LogLevel.VERBOSE;
        } else {
            level = LogLevel.DISABLED;
        }
        saveLevel(context);
    }

    private void saveLevel(Context context) {
        SensorPrefs.setInt(context, "loglevel", toLevelValue(level));
    }

    public final void verbose(String tag, String log) {
        if (this.level == LogLevel.VERBOSE) {
            write(LogLevel.VERBOSE, tag, log);
        }
    }

    public final void info(String tag, String strMsg) {
        // Any level except DISABLED prints to logcat, but the row is stored with the RELEASE value
        // 4 and only at VERBOSE, DEBUG or ERROR, so RELEASE mode is logcat-only.
        if ((this.level == LogLevel.VERBOSE) || (this.level == LogLevel.DEBUG) || (this.level == LogLevel.ERROR) || (this.level == LogLevel.RELEASE)) {

            Log.i(tag, strMsg);

            if ((this.level == LogLevel.VERBOSE) || (this.level == LogLevel.DEBUG) || (this.level == LogLevel.ERROR)) {
                write(LogLevel.RELEASE, tag, strMsg);
            }
        }
    }

    public final void log(String tag, String log) {
        verbose(tag, log);
    }

    public final void log(String http) {
        logHttp(http);
    }

    /**
     * Stored with the ERROR value 3; there is no separate warning level.
     */
    public final void warn(String tag, String log) {
        error(tag, log);
    }

    public final void debug(String tag, String log) {
        if ((this.level == LogLevel.VERBOSE) || (this.level == LogLevel.DEBUG)) {
            write(LogLevel.DEBUG, tag, log);
        }
    }

    public final void error(String tag, String log) {
        if ((this.level == LogLevel.VERBOSE) || (this.level == LogLevel.DEBUG) || (this.level == LogLevel.ERROR)) {
            write(LogLevel.ERROR, tag, log);
        }
    }

    private void write(final LogLevel level, final String tag, final String log) {
        // Checked here to avoid starting a thread when nothing can be inserted; LogWriter checks
        // again under the lock because close may run before that thread does.
        if ((database == null) || !database.isOpen()) {
            Log.i("Logger", "A not inserting logs");
            return;
        }

        ContentValues values = new ContentValues();
        values.put("level", toLevelValue(level));
        values.put("tag", tag);
        values.put("method", (String)null);
        values.put("message", log);
        // Seconds since the epoch, whereas httplog rows store milliseconds.
        values.put("time", Long.valueOf(System.currentTimeMillis() / 1000L));
        new LogWriter(this, values).start();
    }

    final class LogDbHelper extends SQLiteOpenHelper {
        LogDbHelper(Context context) {
            // Database version 1 with an empty onUpgrade, so a version change would leave the
            // existing tables as they are.
            super(context, "logs", null, 1);
        }

        public final void onCreate(SQLiteDatabase db) {
            db.execSQL("CREATE TABLE logs(_id integer PRIMARY KEY,level integer,tag varchar,method varchar,message varchar,time long)");
            db.execSQL("CREATE TABLE httplog(_id integer PRIMARY KEY,log varchar,time long)");
        }

        public final void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
        }
    }

    /**
     * The stored integers 1 to 5 must match the mapping in open; 0, the default when nothing is
     * saved, and 5 both read back as DISABLED.
     */
    public static int toLevelValue(LogLevel level) {
        if (level == LogLevel.VERBOSE) {
            return 1;
        } else if (level == LogLevel.DEBUG) {
            return 2;
        } else if (level == LogLevel.ERROR) {
            return 3;
        } else if (level == LogLevel.RELEASE) {
            return 4;
        } else {
            return 5;
        }
    }

    public final void logHttp(String http) {
        // Only VERBOSE, DEBUG and ERROR record HTTP text.
        if (level == LogLevel.RELEASE || level == LogLevel.DISABLED) {
            return;
        }

        final ContentValues values = new ContentValues();
        values.put("log", http);
        values.put("time", Long.valueOf(System.currentTimeMillis()));
        Thread t = new Thread() {
            public void run() {
                // Holds the lock that open and close take, so the database stays open for the insert
                synchronized (Logger.this) {
                    if ((database != null) && database.isOpen()) {
                        database.insert("httplog", null, values);
                    } else {
                        Log.i("Logger", "B not inserting logs");
                    }
                }
            }
        };
        t.start();
    }

    public final int logServerEvents(String events) {
        // At RELEASE nothing is parsed and 0 is returned; at DISABLED the events are still parsed
        // and counted although debug writes nothing.
        if (level == LogLevel.RELEASE) {
            return 0;
        }

        return parseServerEvents(events);
    }

    private int parseServerEvents(String events) {
        int i = 0;
        try {
            JSONArray jsonArray = new JSONArray(events);
            // The count is set before the loop, so a JSONException partway through still returns
            // the full array length, while input that is not a JSON array returns 0.
            i = jsonArray.length();
            for (int loopIndexInt = 0; loopIndexInt < i; loopIndexInt++) {

                JSONObject serverEventJSONObject = jsonArray.getJSONObject(loopIndexInt);
                // Entries without a type, and types not listed below, are skipped; a non-numeric
                // type throws JSONException and ends the loop.
                if (serverEventJSONObject.has("type")) {
                    switch (serverEventJSONObject.getInt("type")) {
                        case 101:
                            debug("", "LOG_SERVER_EVENT_101");
                            break;
                        case 401:
                            debug("", "LOG_SERVER_EVENT_401");
                            break;
                        case 201:
                            String dataStr = "";
                            String appChange = "";
                            dataStr = serverEventJSONObject.getString("data");
                            // Matches against the raw data text, so an app type is recognized only
                            // when appType is the first key of an object and is written without
                            // spaces.
                            if (dataStr.contains("{\"appType\":1")) {
                                appChange = "LOG_SERVER_EVENT_201_1";
                                debug("", appChange);
                            } else if (dataStr.contains("{\"appType\":2")) {
                                appChange = "LOG_SERVER_EVENT_201_2";
                                debug("", appChange);
                            }
                            break;
                        case 301:
                            debug("", "LOG_SERVER_EVENT_301");
                            break;
                        case 102:
                            debug("", "LOG_SERVER_EVENT_102");
                            break;
                        case 601:
                            debug("", "LOG_SERVER_EVENT_601");
                            break;
                    }
                }
            }
        } catch (JSONException e) {
            debug("HOO", e.getMessage());
            e.printStackTrace();
        }

        return i;
    }

    public final synchronized void open(Context context) {
        // Reopening closes the current handle first so only one is held.
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
        LogDbHelper helper = new LogDbHelper(context);
        try {
            database = helper.getWritableDatabase();
        } catch (SQLiteException sqlE) {
            sqlE.printStackTrace();
        }

        int levelValue = SensorPrefs.getInt(context, "loglevel", 0);
        if (levelValue == 1) {
            level = LogLevel.VERBOSE;
        } else if (levelValue == 2) {
            level = LogLevel.DEBUG;
        } else if (levelValue == 3) {
            level = LogLevel.ERROR;
        } else if (levelValue == 4) {
            level = LogLevel.RELEASE;
        } else {
            level = LogLevel.DISABLED;
        }
    }

    public final synchronized void close() {
        // Synchronized with the insert threads, so a pending insert either completes first or
        // finds the database closed and drops its row.
        if (database != null && database.isOpen()) {
            database.close();
            database = null;
        }
    }

    public final String getDatabasePath() {
        String result = null;
        // Returns null when the database was never opened or has been closed.
        if ((database != null) && (database.isOpen())) {
            result = database.getPath();
        }
        return result;
    }
}
