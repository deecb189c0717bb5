package com.evtaria.cache;

import android.content.ContentValues;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteStatement;

import com.evtaria.convert.AesCipher;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Binds a table schema to a database and cipher so that values in encrypted columns are encrypted
 * on the way in, and so that query filter values match what was stored.
 */
public final class TableAccess {
    private TableSchema schema;
    private SQLiteDatabase database;
    private AesCipher converter;

    public TableAccess(SQLiteDatabase db, TableSchema schema, AesCipher converter) {
        this.schema = schema;
        this.database = db;
        this.converter = converter;
    }

    /**
     * Select records from the table, returning a RowCursor.
     *
     *  select {columns} from {schema} where {selection} order by {order}
     *
     * The filterValues are turned into the selection arguments of the query; values of encrypted
     * columns are encrypted first.
     *
     * @param columnNames The column names to be fetched, must all be on this schema
     * @param selection The filtering clause, in sqlite where clause format
     * @param filterColumnNames The column names for the filterValues
     * @param filterValues The filter values, must be in the same size as filterColumnNames
     * @param order The order clause
     */
    public final RowCursor query(List<String> columnNames, String selection,
             List<String> filterColumnNames, List<Object> filterValues, String order) throws Exception {
        // A limit of "0" makes the overloaded query run without a LIMIT clause.
        return query(columnNames, selection, filterColumnNames, filterValues, order, "0");
    }

    public final RowCursor query(List<String> columnNames, String selection,
             List<String> filterColumnNames, List<Object> filterValues, String order, String limit) throws Exception {
        String[] rawValues = new String[0];
        if (filterColumnNames != null && filterValues != null) {
            // A size mismatch throws before any query runs. If either list is null, no selection
            // arguments are bound at all.
            if (filterColumnNames.size() != filterValues.size()) {
                throw new IllegalArgumentException("filterColumnNames must be equal sized than filterValues");
            }

            rawValues = new String[filterColumnNames.size()];
            for (int i = 0; i < filterColumnNames.size(); i++) {
                String columnName = filterColumnNames.get(i);
                // Every filter column must be in the schema. An unknown name gives a null column,
                // and the next line then fails.
                Column column = schema.getColumn(columnName);
                if (column.isEncrypted()) {
                    // Filter values of encrypted columns are encrypted so they compare equal to
                    // the stored ciphertext. This only matches if the cipher gives the same output
                    // for the same input, and the cast assumes the cipher returns a String.
                    rawValues[i] = (String) column.encode(filterValues.get(i), converter);
                } else {
                    // Any null filter value throws here, because nulls cannot be passed as
                    // selection arguments.
                    rawValues[i] = filterValues.get(i).toString();
                }
            }
        }
        Cursor cursor;
        // The limit must parse as an integer, or a NumberFormatException is thrown. A value of
        // zero or less means no limit.
        if (Integer.valueOf(limit) > 0) {
            cursor = database.query(schema.getName(),
                    columnNames.toArray(new String[columnNames.size()]),
                    selection, rawValues, null, null, order, limit);
        } else {
            cursor = database.query(schema.getName(),
                    columnNames.toArray(new String[columnNames.size()]),
                    selection, rawValues, null, null, order);
        }
        return new RowCursor(schema, columnNames, cursor, converter);
    }

    /**
     * Compiles an insert statement for the given values and binds them, encrypting the values of
     * encrypted columns.
     * @param values The values keyed by column name. Make sure you pass in the correct String/byte[]
     * pairs.
     * @return The compiled statement with all values bound
     */
    public final SQLiteStatement compileInsert(ContentValues values) throws Exception {
        // Column order comes from the ContentValues iteration order, and the bind loop below uses
        // that same list, so the placeholders and bindings stay aligned.
        List<String> columnNames = new ArrayList<String>();
        Iterator<Map.Entry<String, Object>> entries = values.valueSet().iterator();
        while (entries.hasNext()) {
            columnNames.add(entries.next().getKey());
        }

        String sql = buildInsertSql(schema.getName(), columnNames);
        SQLiteStatement statement = database.compileStatement(sql);

        try {
            for (int i = 0; i < columnNames.size(); i++) {
                String columnName = columnNames.get(i);
                Column column = schema.getColumn(columnName);
                Object value = values.get(columnName);
                // Encrypted values are bound by storage type, which is VARCHAR or CLOB, so they match
                // the encoded String or byte[] form.
                if (column.isEncrypted()) {
                    value = column.encode(value, converter);
                }
                // Note the index in the statement is 1-based
                if (value == null) {
                    statement.bindNull(i + 1);
                } else {
                    switch (column.getStorageType()) {
                        case VARCHAR:
                            statement.bindString(i+1, (String)value);
                            break;
                        case INTEGER:
                        case TINYINT:
                        case BIGINT:
                        case LONG:
                            // Any boxed number binds, for example an Integer in a LONG column.
                            statement.bindLong(i+1, ((Number)value).longValue());
                            break;
                        case REAL:
                        case FLOAT:
                            statement.bindDouble(i+1, ((Number)value).doubleValue());
                            break;
                        case BLOB:
                        case CLOB:
                            statement.bindBlob(i+1, (byte[])value);
                            break;
                        default:
                            statement.bindString(i+1, value.toString());
                            break;
                    }
                }
            }
        } catch (Exception e) {
            // A value that cannot be bound leaves no statement open
            statement.close();
            throw e;
        }
        return statement;
    }

    public static void checkArgument(boolean expression, String errorMessageTemplate, long errorMessageArg) {
        if (!expression) {
            throw new IllegalArgumentException(String.format(errorMessageTemplate, errorMessageArg));
        }
    }

    /**
     * Builds the statement with one "?" per column. For example, columns a and b give "INSERT INTO
     * t(a,b) VALUES (?,?);". Column names are inserted into the SQL as they are, without quoting.
     */
    private static String buildInsertSql(String tableName, List<String> columnNames) {
        StringBuffer columns = new StringBuffer("");
        StringBuffer values = new StringBuffer("");
        for (int i = 0; i < columnNames.size(); i++) {
            columns.append(columnNames.get(i));
            values.append("?");
            if (i < columnNames.size() - 1) {
                columns.append(",");
                values.append(",");
            }
        }
        return "INSERT INTO " + tableName + "("+ columns +") VALUES ("+ values +");";
    }

    public TableAccess() {
    }
}
