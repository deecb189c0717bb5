package com.evtaria.cache;

import static org.junit.Assert.assertEquals;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class TableAccessTest {

    /**
     * 7 must read back as an integer and 1.5 as a float. 1.5 is exact in binary, so a delta of 0
     * holds.
     */
    @Test
    public void integerAndFloatValuesBindToTheirColumns() throws Exception {
        // A null path gives an in-memory database, so nothing stays on disk between tests.
        SQLiteDatabase db = SQLiteDatabase.create(null);
        db.execSQL("CREATE TABLE t (n INTEGER, f FLOAT)");
        TableSchema schema = new TableSchema("t");
        schema.addColumn(new Column("n", Column.ColumnType.INTEGER, false));
        schema.addColumn(new Column("f", Column.ColumnType.FLOAT, false));
        ContentValues values = new ContentValues();
        values.put("n", 7);
        values.put("f", 1.5f);

        new TableAccess(db, schema, null).compileInsert(values).executeInsert();

        Cursor cursor = db.rawQuery("SELECT n, f FROM t", null);
        cursor.moveToFirst();
        assertEquals(7, cursor.getInt(0));
        assertEquals(1.5, cursor.getDouble(1), 0);
        cursor.close();
    }
}
