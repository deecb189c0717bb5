/*
 * Keeps queued event JSON in event_log_tbl, time markers in event_tbl and one user profile row in
 * user_profile_tbl. All of them go through TableAccess, with a TableSchema per table and one
 * AesCipher built from the file name. openDatabase has to succeed first; most methods then test
 * the database field and return a default (-1, null, or id 0 with "[]") while it is null. Reader
 * methods walk rows by ascending time and join the event texts into a JSON array string. That
 * string is paired with the _id of the last row taken, a bound that deleteEventsUpTo accepts.
 */
package com.evtaria.cache;

import android.content.ContentValues;
import android.content.Context;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.database.sqlite.SQLiteStatement;
import android.util.Pair;

import java.util.Arrays;
import java.util.List;

import com.evtaria.convert.AesCipher;
import org.json.JSONObject;

/**
 * SQLite store for queued event JSON, event markers and a single user profile, in the file of
 * the given name.
 */
public class EventLogDatabase extends SQLiteOpenHelper {

	/**
	 * Column lists and types handed to TableAccess; they are built in code, while the tables on
	 * disk come from the SQL in onCreate.
	 */
	private TableSchema eventTable;
	private TableSchema eventLogTable;
	private TableSchema userProfileTable;

	/**
	 * Null until openDatabase succeeds and again after close; the null checks in most methods test
	 * this field, not the helper's own state.
	 */
	private SQLiteDatabase database;
	/**
	 * Built once in the constructor and passed to every TableAccess, so all three tables share one
	 * key.
	 */
	private final AesCipher cipher;

	public EventLogDatabase(Context context, String name) {
		// Version 1 with the default cursor factory; nothing is opened here, and tables are
		// created by onCreate on the first getWritableDatabase.
		super(context, name, null, 1);

		TableSchema table;
		(table = new TableSchema("event_tbl")).addColumn(createColumn("_id", Column.ColumnType.INTEGER, false));
		table.addColumn(createColumn("time", Column.ColumnType.BIGINT, false));
		table.addColumn(createColumn("event_type", Column.ColumnType.TINYINT, true));
		eventTable = table;
		
		(table = new TableSchema("event_log_tbl")).addColumn(createColumn("_id", Column.ColumnType.INTEGER, false));
		table.addColumn(createColumn("event", Column.ColumnType.VARCHAR, true));
		table.addColumn(createColumn("time", Column.ColumnType.LONG, false));
		table.addColumn(createColumn("length", Column.ColumnType.INTEGER, true));
		eventLogTable = table;
		
		(table = new TableSchema("user_profile_tbl")).addColumn(createColumn("user", Column.ColumnType.VARCHAR, true));
		table.addColumn(createColumn("profile", Column.ColumnType.VARCHAR, true));
		userProfileTable = table;

		// Key parts, picked by the length of the name to build the cipher key
		String[] keys = new String[] { "KEY_PART_00", "KEY_PART_01", "KEY_PART_02", "KEY_PART_03", "KEY_PART_04", "KEY_PART_05", "KEY_PART_06", "KEY_PART_07", "KEY_PART_08", "KEY_PART_09", "KEY_PART_10", "KEY_PART_11", "KEY_PART_12", "KEY_PART_13", "KEY_PART_14", "KEY_PART_15", "KEY_PART_16", "KEY_PART_17", "KEY_PART_18", "KEY_PART_19" };
		// valueOf makes a null name the text "null", which has length 4.
		String str = String.valueOf(name);
		StringBuffer b = new StringBuffer();
		// Each key part is chosen by the name length times a factor, modulo 20. For length 10,
		// every factor gives index 10, because 310, 70, 30, 770 and 1230 are all 10 mod 20.
		b.append(keys[str.length()*31%keys.length]);
		b.append(keys[str.length()*7%keys.length]);
		b.append(keys[str.length()*3%keys.length]);
		b.append(keys[str.length()*77%keys.length]);
		b.append(keys[str.length()*123%keys.length]);
		// AES in CBC mode with PKCS5 padding, keyed by the five concatenated parts.
		cipher = new AesCipher("AES/CBC/PKCS5Padding", b.toString());
		
	}

	/**
	 * Runs only when the database file is first created, so editing these statements does not
	 * change tables already on a device.
	 */
	public void onCreate(SQLiteDatabase database) {
		database.execSQL("CREATE TABLE event_tbl (_id INTEGER PRIMARY KEY, time BIGINT, event_type VARCHAR )");
		database.execSQL("CREATE TABLE event_log_tbl (_id INTEGER PRIMARY KEY, event VARCHAR,time LONG,length VARCHAR)");
		database.execSQL("CREATE TABLE user_profile_tbl (user VARCHAR PRIMARY KEY, profile VARCHAR)");
	}

	/**
	 * SQLiteOpenHelper calls this only when the stored version is below the one passed to super,
	 * which is fixed at 1 here.
	 */
	public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
	}

	/**
	 * Opens once and caches the handle; any exception from getWritableDatabase is swallowed, so a
	 * false result is the only sign of failure.
	 */
	public final boolean openDatabase() {
		if (database == null) {
			try {
				database = getWritableDatabase();
			} catch (Exception e) {
			}
		}

		return (database != null);
	}

	/**
	 * Clearing the field lets a later openDatabase open a fresh connection.
	 */
	public void close() {
		if (database != null) {
			database.close();
			database = null;
		}
	}

	public final int getEventLogCount() {
		String sql = "select count(*) from event_log_tbl";
		SQLiteStatement statement = database.compileStatement(sql);

		long count = statement.simpleQueryForLong();
		statement.close();

		return (int) count;
	}

	/**
	 * Stores the event's JSON text with the current time and its character count; returns the new
	 * row id, or -1 when the database is not open or the insert throws.
	 */
	public final int insertEvent(JSONObject event) {
		long id = -1;

		if (database != null) {
			String json = event.toString();

			ContentValues values = new ContentValues();
			values.put("event", json);
			values.put("time", System.currentTimeMillis());
			values.put("length", json.length());

			TableAccess tableAccess = new TableAccess(database, eventLogTable, cipher);

			SQLiteStatement statement = null;
			try {
				statement = tableAccess.compileInsert(values);
				id = statement.executeInsert();
			} catch (Exception e) {
			} finally {
				if (statement != null) {
					statement.close();
				}
			}
		}

		return (int) id;
	}

	/**
	 * Collects events older than time, oldest first. The first row is always taken; each later row
	 * is added only while the text so far (counting the opening bracket and commas) is shorter
	 * than max, so the result can pass max by one event. Example: with max 100, a first event of
	 * 60 chars gives length 61, a second of 50 is added for 112, and the loop stops. With no rows
	 * or a closed database the result is id 0 and "[]"; an exception midway returns what was
	 * gathered, still closed with "]".
	 */
	public final Pair<Integer, String> takeEventsBefore(long time, int max) {
		Integer eventId = 0;
		StringBuilder eventString = new StringBuilder("[");
		int eventLen = 0;

		if (database != null) {
			TableAccess tableAccess = new TableAccess(database, eventLogTable, cipher);

			RowCursor cursor = null;
			try {
				cursor = tableAccess.query(Arrays.asList("_id", "event"), "time < ?", asStringList("time"), asObjectList(time), "time ASC");

				if (cursor.moveToFirst()) {
					eventId = (Integer) cursor.getValue("_id");
					eventString.append((String) cursor.getValue("event"));

					eventLen = eventString.length();
				}

				while (cursor.moveToNext() && eventLen < max) {
					eventId = (Integer) cursor.getValue("_id");
					eventString.append(",").append((String) cursor.getValue("event"));

					eventLen = eventString.length();
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		eventString.append("]");
		return Pair.create(eventId, eventString.toString());
	}

	/**
	 * Same walk as takeEventsBefore, with the length limit taken as a long.
	 */
	public final Pair<Integer, String> takeEventsBeforeLimit(long time, long max) {
		Integer eventId = 0;
		StringBuilder eventString = new StringBuilder("[");
		int eventLen = 0;

		if (database != null) {
			TableAccess tableAccess = new TableAccess(database, eventLogTable, cipher);

			RowCursor cursor = null;
			try {
				cursor = tableAccess.query(Arrays.asList("_id", "event"), "time < ?", asStringList("time"), asObjectList(time), "time ASC");

				if (cursor.moveToFirst()) {
					eventId = (Integer) cursor.getValue("_id");
					eventString.append((String) cursor.getValue("event"));

					eventLen = eventString.length();
				}

				while (cursor.moveToNext() && eventLen < max) {
					eventId = (Integer) cursor.getValue("_id");
					eventString.append(",").append((String) cursor.getValue("event"));

					eventLen = eventString.length();
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		eventString.append("]");
		return Pair.create(eventId, eventString.toString());
	}

	/**
	 * True when at least one stored event is older than time.
	 */
	public final boolean hasEventsBefore(long time) {
		String sql = "select count(*) from event_log_tbl where time < " + time;
		SQLiteStatement statement = database.compileStatement(sql);

		long count = statement.simpleQueryForLong();
		statement.close();

		return (count > 0) ? true : false;
	}

	/**
	 * Limits by row count instead of text length: max becomes the query's row limit, so max 3
	 * yields at most three events joined in time order.
	 */
	public final Pair<Integer, String> getFirstEvents(int max) {
		Integer eventId = 0;
		StringBuilder eventString = new StringBuilder("[");

		if (database != null) {
			TableAccess tableAccess = new TableAccess(database, eventLogTable, cipher);

			RowCursor cursor = null;
			try {
				cursor = tableAccess.query(Arrays.asList("_id", "event"), null, null, null, "time ASC", String.valueOf(max));

				if (cursor.moveToFirst()) {
					eventId = (Integer) cursor.getValue("_id");
					eventString.append((String) cursor.getValue("event"));
				}

				while (cursor.moveToNext()) {
					eventId = (Integer) cursor.getValue("_id");
					eventString.append(",").append((String) cursor.getValue("event"));
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		eventString.append("]");
		return Pair.create(eventId, eventString.toString());
	}

	/**
	 * Like takeEventsBefore without the time filter: every stored event is a candidate, and the
	 * text is still cut once it reaches max characters.
	 */
	public final Pair<Integer, String> getEventsUpTo(long max) {
		Integer eventId = 0;
		StringBuilder eventString = new StringBuilder("[");
		int eventLen = 0;

		if (database != null) {
			TableAccess tableAccess = new TableAccess(database, eventLogTable, cipher);

			RowCursor cursor = null;
			try {
				cursor = tableAccess.query(Arrays.asList("_id", "event"), null, null, null, "time ASC");

				if (cursor.moveToFirst()) {
					eventId = (Integer) cursor.getValue("_id");
					eventString.append((String) cursor.getValue("event"));

					eventLen = eventString.length();
				}

				while (cursor.moveToNext() && eventLen < max) {
					eventId = (Integer) cursor.getValue("_id");
					eventString.append(",").append((String) cursor.getValue("event"));

					eventLen = eventString.length();
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		eventString.append("]");
		return Pair.create(eventId, eventString.toString());
	}

	/**
	 * Removes every event whose _id is at or below id; returns the number deleted, or -1 when not
	 * open.
	 */
	public final int deleteEventsUpTo(int id) {
		int deleted = -1;

		if (database != null) {
			deleted = database.delete("event_log_tbl", "_id <= " + id, null);
		}

		return deleted;
	}

	/**
	 * Adds a row to event_tbl carrying the given time; returns the new _id, or -1 if the insert
	 * throws.
	 */
	public final int insertEventMarker(long time, int eventType) {
		long id = -1;

		TableAccess tableAccess = new TableAccess(database, eventTable, cipher);

		ContentValues values = new ContentValues();
		values.put("time", time);
		values.put("event_type", 3);

		SQLiteStatement statement = null;
		try {
			statement = tableAccess.compileInsert(values);
			id = statement.executeInsert();
		} catch (Exception e) {
		} finally {
			if (statement != null) {
				statement.close();
			}
		}

		return (int) id;
	}

	/**
	 * Reads the profile column of at most one row; null when the table is empty, the database is
	 * closed or the query throws.
	 */
	public final String getUserProfile() {
		String profile = null;

		if (database != null) {
			TableAccess tableAccess = new TableAccess(database, userProfileTable, cipher);

			RowCursor cursor = null;
			try {
				cursor = tableAccess.query(Arrays.asList("profile"), null, null, null, null, "1");

				if (cursor.moveToFirst()) {
					profile = (String) cursor.getValue("profile");
				}
			} catch (Exception e) {
			} finally {
				if (cursor != null && !cursor.isClosed()) {
					cursor.close();
				}
			}
		}

		return profile;
	}

	/**
	 * Deletes all rows before inserting, keeping the table to one profile. The two steps are not
	 * in a transaction: if the insert throws, the old profile is already gone and -1 is returned.
	 */
	public final int saveUserProfile(String user, String profile) {
		long id = -1;

		if (database != null) {
			database.delete("user_profile_tbl", null, null);

			ContentValues values = new ContentValues();
			values.put("user", user);
			values.put("profile", profile);

			TableAccess tableAccess = new TableAccess(database, userProfileTable, cipher);

			SQLiteStatement statement = null;
			try {
				statement = tableAccess.compileInsert(values);
				id = statement.executeInsert();
			} catch (Exception e) {
			} finally {
				if (statement != null) {
					statement.close();
				}
			}
		}

		return (int) id;
	}

	/**
	 * Deletes every profile row, so getUserProfile then returns null.
	 */
	public final void clearUserProfile() {
		if (database != null) {
			database.delete("user_profile_tbl", null, null);
		}
	}

	/**
	 * Varargs wrappers that build the fixed-size lists the query calls take.
	 */
	private static List<Object> asObjectList(Object ...objects) {
		return Arrays.asList(objects);
	}
	
	private static List<String> asStringList(String ...strings) {
		return Arrays.asList(strings);
	}

	private static Column createColumn(String columnName, Column.ColumnType columnType, boolean encrypted) {
		return new Column(columnName, columnType, encrypted);
	}
}
