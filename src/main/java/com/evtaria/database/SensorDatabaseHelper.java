/*
 * Wraps a SQLCipher database that queues JSON event logs, stores timestamped event records and
 * keeps a single user profile row. The constructor loads the native SQLCipher libraries, and
 * openDatabase must succeed before the query methods can work, since they act only on the stored
 * database handle. Event logs are read back as one JSON array string paired with the _id of the
 * last row read; deleteEventLogs then removes every row up to that id. Schema creation and version
 * upgrades run inside the SQLiteOpenHelper callbacks when the database is first opened.
 */
package com.evtaria.database;

import android.content.Context;
import android.database.Cursor;
import android.util.Pair;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteOpenHelper;
import net.sqlcipher.database.SQLiteStatement;

import org.json.JSONObject;

public class SensorDatabaseHelper extends SQLiteOpenHelper
{
    /**
     * Null until openDatabase succeeds and null again after close; most methods skip their work
     * when it is null, but countEventLogs and hasEventLogsBefore use it unchecked.
     */
    private SQLiteDatabase  database;
    /**
     * Lists the tables dropped on an upgrade from below version 11: every table that onCreate
     * then builds again.
     */
    private static final String TABLE_NAMES[] = { // used when upgrading db, to reset DB
        "place_tbl", "visit_tbl", "waplist_tbl", "poi_tbl", "celllist_tbl", "stat_tbl", "event_tbl", "event_log_tbl", "placenote_tbl", "user_profile_tbl"
    };

    public SensorDatabaseHelper(Context context, String dbName)
    {
        // Version 13 is what the helper compares against the stored version to choose between
        // onCreate and onUpgrade.
        super(context, dbName, null, 13);

        try
        {
            // The libraries must be loaded before any SQLCipher database call; an IOException from
            // the asset listing or extraction is swallowed, so a failure shows up later when
            // openDatabase returns false.
            loadNativeLibraries(context);
        }
        catch (IOException e)
        {
        }
    }

    /**
     * Runs only for a database file with no stored version, and builds every table in TABLE_NAMES,
     * so the upgrade path below 11 can reuse it after dropping them.
     */
    public void onCreate(SQLiteDatabase db) {
        String query;

        // create place table
        query = "CREATE TABLE place_tbl ("
                + "_id INTEGER PRIMARY KEY, " +
                "tag TINYINT, " +
                "name VARCHAR, " +
                "latitude_e6 INTEGER, " +
                "longitude_e6 INTEGER, " +
                "location_accuracy FLOAT, " +
                "temp_geocode INTEGER, " +
                "bssid BIGINT, " +
                "ssid VARCHAR, " +
                "cell_id BIGINT, " +
                "poi_id INTEGER, " +
                "assigned_name VARCHAR " +
                ")";
        db.execSQL(query);

        // create visit table
        query = "CREATE TABLE visit_tbl("
                + "_id INTEGER PRIMARY KEY, " +
                "place_id INTEGER REFERENCES place_tbl(_id), " +
                "time_enter BIGINT, " +
                "time_leave BIGINT, " +
                "remark INTEGER" +
                ")";
        db.execSQL(query);

        // create wireless AP scanning result table
        query = "CREATE TABLE waplist_tbl("
                + "_id INTEGER PRIMARY KEY, "
                + "place_id INTEGER REFERENCES place_tbl(_id), "
                + "ssid VARCHAR, "
                + "bssid BIGINT, "
                + "power REAL "
                + ")";
        db.execSQL(query);

        // create POI table
        query = "CREATE TABLE poi_tbl("
                + "_id INTEGER PRIMARY KEY, "
                + "place_id INTEGER REFERENCES place_tbl(_id), "
                + "latitude_e6 INTERGER, "
                + "longitude_e6 INTEGER, "
                + "name VARCHAR, "
                + "type VARCHAR, "
                + "address VARCHAR, "
                + "telephone VARCHAR, "
                + "website VARCHAR, "
                + "distance FLOAT, "
                + "rating FLOAT, "
                + "rank FLOAT, "
                + "extra VARCHAR"
                + ")";
        db.execSQL(query);

        // create cell list table
        query = "CREATE TABLE celllist_tbl("
                + "_id INTEGER PRIMARY KEY, " +
                "place_id INTEGER REFERENCES place_tbl(_id), " +
                "cell_id BIGINT, " +
                "rssi INTEGER " +
                ")";
        db.execSQL(query);

        // create stat table
        query = "CREATE TABLE stat_tbl(" +
                "place_id INTEGER PRIMARY KEY REFERENCES place_tbl(_id), " +
                "hours BLOB, " +
                "weekdays BLOB"
                + ")";
        db.execSQL(query);

        // create event table
        query = "CREATE TABLE event_tbl (_id INTEGER PRIMARY KEY, time BIGINT, event_type TINYINT )";
        db.execSQL(query);

        // create event log table
        query = "CREATE TABLE event_log_tbl (_id INTEGER PRIMARY KEY, event VARCHAR,time LONG,length INTEGER)";
        // time and length belong to the version 12 schema; onUpgrade adds them with ALTER TABLE
        // for databases older than that.
        db.execSQL(query);

        // create place note table
        query = "CREATE TABLE placenote_tbl("
                + "_id INTEGER PRIMARY KEY REFERENCES placenote_tbl(_id), " +
                "place_id INTEGER REFERENCES place_tbl(_id), " +
                "title VARCHAR, " +
                "content VARCHAR "
                + ")";
        db.execSQL(query);

        // create user profile table
        query = "CREATE TABLE user_profile_tbl (user VARCHAR PRIMARY KEY, profile VARCHAR)";
        // The profile table holds at most one row, because saveUserProfile empties it before each
        // insert.
        db.execSQL(query);
    }

    public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion)
    {
        // Databases older than version 11 are wiped: every listed table is dropped, each drop's
        // failure is ignored, and the full schema is created again.
        if (oldVersion < 11)
        {
            // reset database
            for (String table : TABLE_NAMES)
            {
                try
                {
                    String dropTblStmt = "DROP TABLE IF EXISTS " + table;
                    db.execSQL(dropTblStmt);
                }
                catch (Exception e)
                {
                }
            }
            onCreate(db);
        }

        // i starts at oldVersion and runs through newVersion, so the step for the current version
        // also runs; when its column or table already exists the statement throws and the catch
        // only logs it. After a reset from below 11 the same happens for steps 12 and 13.
        for (int i = oldVersion; i <= newVersion; i++)
        {
            if (i == 12)
            {
                try
                {
                    db.execSQL("alter table event_log_tbl ADD COLUMN time LONG");
                    db.execSQL("alter table event_log_tbl ADD COLUMN length INTEGER");
                    // Each existing log row gets the upgrade time, since the new column would
                    // otherwise be null and those rows would match no "time <" filter.
                    db.execSQL("update event_log_tbl SET time = "+System.currentTimeMillis()+" where 1 = 1");
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

            if (i == 13)
            {
                try
                {
                    // create user profile table
                    String query = "CREATE TABLE user_profile_tbl (user VARCHAR PRIMARY KEY, profile VARCHAR)";
                    db.execSQL(query);
                }
                catch (Exception e)
                {
                    e.printStackTrace();
                }
            }

        }
    }

    // Methods

    /**
     * Open database
     *
     * @return true if success false if failure
     */
    public final boolean openDatabase()
    {
        if (database == null)
        {
            try
            {
                // Any exception, such as a wrong key or an unreadable file, leaves the field null,
                // which the caller reads as failure.
                database = getWritableDatabase("IllegalArgumentException");
            }
            catch (Exception e)
            {
            }
        }

        // Calling it again after success reuses the open handle instead of reopening.
        return database != null;
    }

    @Override
    public void close()
    {
        if (database != null)
        {
            // Clearing the field lets a later openDatabase open the file again.
            database.close();
            database = null;
        }
    }

    private static void extractArmeabiZip(Context context) throws IOException
    {
        // Each entry in the asset zip is written flat into the app's private files directory under
        // its entry name, where loadNativeLibraries expects the .so files.
        ZipInputStream armeabi_zip = new ZipInputStream(context.getAssets().open("armeabi.zip"));
        ZipEntry entry;
        while ((entry = armeabi_zip.getNextEntry()) != null)
        {
            String filename = entry.getName();
            FileOutputStream fileout = context.openFileOutput(entry.getName(), Context.MODE_PRIVATE);

            byte[] buffer = new byte[1024];
            int length = 0;

            // read returns -1 at the end of the current entry, which ends this loop before
            // closeEntry moves on to the next.
            while ((length = armeabi_zip.read(buffer))>0)
            {
                fileout.write(buffer, 0, length);
            }

            armeabi_zip.closeEntry();
            fileout.close();
        }
        armeabi_zip.close();
    }

    /**
     * Static and synchronized, so helpers built at the same time don't extract or load the
     * libraries twice at once.
     */
    private static synchronized void loadNativeLibraries(Context ctx) throws IOException
    {
        // With no bundled armeabi.zip asset, the library's own loadLibs is used instead of the
        // manual path.
        boolean load_from_zip = Arrays.asList(ctx.getAssets().list("")).contains("armeabi.zip");
        if (load_from_zip)
        {
            File filesDir = ctx.getFilesDir();

            // see if we've already installed known data files
            boolean has_icu = new File(filesDir.getAbsolutePath() + "/icu/icudt46l.dat").exists();
            if (!has_icu)
            {
                extractArmeabiZip(ctx);
            }

            System.load(filesDir.getAbsolutePath() + "/libstlport_shared.so");
            System.load(filesDir.getAbsolutePath() + "/libsqlcipher_android.so");
            System.load(filesDir.getAbsolutePath() + "/libdatabase_sqlcipher.so");

            // we DO want to use system ICU data files if available
            boolean has_system_icu = new File("/system/usr/icu/icudt46l.dat").exists();
            // The system ICU data is preferred; otherwise the root points at the files directory,
            // whose icu subdirectory extractIcuData fills next.
            SQLiteDatabase.setICURoot(has_system_icu ?
                        "/system/usr" : filesDir.getAbsolutePath());
            if (!has_system_icu) {
                // need to extract icu from zip file into "icu" subdirectory
                extractIcuData(ctx, filesDir);
            }
        }
        else
        {
            SQLiteDatabase.loadLibs(ctx);
        }
    }

    private static void extractIcuData(Context ctx, File filesDir)
    {
        // extract the ICU data file
        try
        {
            File icuDir = new File(filesDir,"icu");
            if(!icuDir.exists())
            {
                icuDir.mkdirs();
            }

            File icuFile = new File(icuDir,"icudt46l.dat");
            // An existing file is kept, so extraction happens once per install unless the file is
            // deleted.
            if(!icuFile.exists())
            {
                ZipInputStream icu_zip = new ZipInputStream(ctx.getAssets().open("icudt46l.zip"));
                // Only the first entry of the ICU zip is read, and it is written to
                // icu/icudt46l.dat whatever its name is.
                icu_zip.getNextEntry();

                OutputStream out = new FileOutputStream(icuFile);
                byte[] buffer = new byte[1024];
                int n = 0;
                while ( (n = icu_zip.read(buffer)) > 0) {
                    out.write(buffer, 0, n);
                }
                icu_zip.close();
                out.flush();
                out.close();
            }
        }
        catch (Exception e)
        {
            // extraction failures are ignored
        }
    }

    /**
     * count(*) always yields one row, so simpleQueryForLong has a value even for an empty table.
     */
    public final int countEventLogs()
    {
        String sql = "select count(*) from " + "event_log_tbl";
        SQLiteStatement select = database.compileStatement(sql);
        long resultLong = select.simpleQueryForLong();
        select.close();
        return (int)resultLong;
    }

    public final int insertEventLog(JSONObject eventLog)
    {
        long result = -1;
        if (database != null)
        {
            String query = "insert into event_log_tbl(_id, event, time, length) values (?, ?, ?, ?)";
            SQLiteStatement stm = database.compileStatement(query);
            // The stored length is the character count of the serialized JSON, taken from the same
            // string that is stored.
            String log = eventLog.toString();
            // Binding null to the INTEGER PRIMARY KEY makes SQLite assign the next row id, which
            // executeInsert returns, or -1 on failure.
            stm.bindNull(1);
            stm.bindString(2, log);
            stm.bindLong(3,System.currentTimeMillis());
            stm.bindLong(4,log.length());
            result = stm.executeInsert();
            stm.close();
        }
        return (int)result;
    }

    /**
     * maxlimit is not read; the result holds at most the oldest row older than time. With no such
     * row the pair is (0, "[]").
     */
    public final Pair<Integer, String> getEventLogsBefore(long time, int maxlimit)
    {
        int last_id = 0;
        StringBuilder eventLogStringBuilder = new StringBuilder("[");
        int length = 0;

        if (database != null)
        {
            // The time filter is built by concatenating the long value, and rows come back oldest
            // first.
            Cursor cursor = database.query("event_log_tbl",
                    new String[] { "_id", "event" },
                    "time <" + time,
                    null, null, null, "time ASC",
                    null);

            if (cursor.moveToFirst())
            {
                last_id = cursor.getInt(0);
                eventLogStringBuilder.append(cursor.getString(1));
                length = eventLogStringBuilder.length();
            }
            // the limit is fixed at 1, so only the first event log is taken
            while (cursor.moveToNext() && length < 1)
            {
                last_id = cursor.getInt(0);
                eventLogStringBuilder.append(",").append(cursor.getString(1));
                length += eventLogStringBuilder.length();
            }

            if (!cursor.isClosed())
            {
                cursor.close();
            }
        }

        String eventLogs = eventLogStringBuilder.append("]").toString();
        return Pair.create(last_id, eventLogs);
    }

    /**
     * At least one row is taken whenever any match, because the limit is checked only before
     * adding each later row. Example: maxlimit 10, rows "{a}" and "{bb}": after the first, the
     * text "[{a}" has length 4 < 10, so the second is added, giving 10, and the loop stops before
     * a third.
     */
    public final Pair<Integer, String> getEventLogsBeforeLimit(long time, long maxlimit)
    {
        int last_id = 0;
        StringBuilder eventLogStringBuilder = new StringBuilder("[");
        int length = 0;

        if (database != null)
        {
            Cursor cursor = database.query("event_log_tbl",
                    new String[] { "_id", "event" },
                    "time <" + time,
                    null, null, null, "time ASC",
                    null);

            // The opening "[" counts toward the length, so the first row alone gives its length
            // plus one.
            if (cursor.moveToFirst())
            {
                last_id = cursor.getInt(0);
                eventLogStringBuilder.append(cursor.getString(1));
                length = eventLogStringBuilder.length();
            }
            // moveToNext is evaluated before the length test, so once the limit is reached the
            // cursor has already moved past a row that is not read.
            while (cursor.moveToNext() && length < maxlimit)
            {
                last_id = cursor.getInt(0);
                eventLogStringBuilder.append(",").append(cursor.getString(1));
                // The running total is the length of the text built so far
                length = eventLogStringBuilder.length();
            }

            if (!cursor.isClosed())
            {
                cursor.close();
            }
        }

        String eventLogs = eventLogStringBuilder.append("]").toString();
        return Pair.create(last_id, eventLogs);
    }

    public final boolean hasEventLogsBefore(long time)
    {
        // Counts rows strictly older than time; a row stamped exactly at time is excluded, as in
        // the two getters that take a time.
        String sql = "select count(*) from " + "event_log_tbl" + " where time < " + time;
        SQLiteStatement select = database.compileStatement(sql);
        long resultLong = select.simpleQueryForLong();
        select.close();

        if (resultLong > 0)
            return true;
        else
            return false;
    }

    public final Pair<Integer, String> getEventLogsLimit(int limit)
    {
        int last_id = 0;
        StringBuilder eventLogStringBuilder = new StringBuilder("[");

        if (database != null)
        {
            // The SQL LIMIT caps the row count, so unlike the length-based getters every returned
            // row is added.
            Cursor cursor = database.query("event_log_tbl",
                    new String[] { "_id", "event" },
                    null,
                    null, null, null, "time ASC",
                    String.valueOf(limit));

            if (cursor.moveToFirst())
            {
                last_id = cursor.getInt(0);
                eventLogStringBuilder.append(cursor.getString(1));
            }
            while (cursor.moveToNext())
            {
                last_id = cursor.getInt(0);
                eventLogStringBuilder.append(",").append(cursor.getString(1));
            }

            if (!cursor.isClosed())
            {
                cursor.close();
            }
        }

        String eventLogs = eventLogStringBuilder.append("]").toString();

        return Pair.create(last_id, eventLogs);
    }

    /**
     * Same accumulation as getEventLogsBeforeLimit but over all rows; the final text can exceed
     * maxlength by up to one row plus the closing "]".
     */
    public final Pair<Integer, String> getEventLogsUpToLength(long maxlength)
    {
        int last_id = 0;
        StringBuilder eventLogStringBuilder = new StringBuilder("[");
        int length = 0;

        if (database != null)
        {
            Cursor cursor = database.query("event_log_tbl",
                    new String[] { "_id", "event" },
                    null,
                    null, null, null, "time ASC",
                    null);

            if (cursor.moveToFirst())
            {
                last_id = cursor.getInt(0);
                eventLogStringBuilder.append(cursor.getString(1));
                length = eventLogStringBuilder.length();
            }
            while (cursor.moveToNext() && length < maxlength)
            {
                last_id = cursor.getInt(0);
                eventLogStringBuilder.append(",").append(cursor.getString(1));
                length = eventLogStringBuilder.length();
            }

            if (!cursor.isClosed())
            {
                cursor.close();
            }
        }

        String eventLogs = eventLogStringBuilder.append("]").toString();

        return Pair.create(last_id, eventLogs);
    }

    public final int deleteEventLogs(int last_id)
    {
        int nRows = -1;
        if (database != null)
        {
            // Removes every row with an id at or below last_id, not only the ones a getter
            // returned; a last_id of 0 from an empty read deletes nothing because assigned row ids
            // start at 1.
            nRows = database.delete("event_log_tbl", "_id <= "+last_id,null);
        }
        // -1 means no database was open; otherwise this is the number of rows deleted, possibly 0.
        return (int)nRows;
    }

    public final int insertEventRecord(long time)
    {
        long result = -1;
        if (database != null)
        {
            String query = "insert into event_tbl(_id, time, event_type) values (?, ?, ?)";
            SQLiteStatement stm = database.compileStatement(query);
            stm.bindNull(1);
            stm.bindLong(2, time);
            // event_type is always bound to 3; the time comes from the caller rather than the
            // clock.
            stm.bindLong(3, 3);
            result = stm.executeInsert();
            stm.close();
        }

        return (int)result;
    }

    public final String getUserProfile()
    {
        String profile = null;
        if (database != null)
        {
            String[] columns = new String[] { "profile" };
            // The query has no ordering, which is enough because saveUserProfile keeps at most one
            // row; null is returned when the table is empty or the database is closed.
            Cursor cursor = database.query("user_profile_tbl", columns, null, null, null, null, null, "1");
            if (cursor.moveToFirst())
            {
                profile = cursor.getString(0);
            }
            cursor.close();
        }
        return profile;
    }

    public final int saveUserProfile(String user, String profile)
    {
        long result = -1;
        if (database != null)
        {
            // Clearing the table first keeps a single profile even when user changes, and it also
            // avoids a primary key conflict when the same user is saved again.
            database.delete("user_profile_tbl",null,null);
            String query = "insert into user_profile_tbl(user, profile) values (?, ?)";
            SQLiteStatement stm = database.compileStatement(query);
            stm.bindString(1, user);
            stm.bindString(2, profile);
            result = stm.executeInsert();
            stm.close();
        }
        return (int)result;
    }

    public final void clearUserProfile()
    {
        if (database != null)
        {
            database.delete("user_profile_tbl",null,null);
        }
    }
}
