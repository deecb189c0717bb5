/*
 * Reads values from an Android cursor for one table schema and undoes column encryption. getValue
 * finds the column in the schema and its position in the list of fetched columns, then reads it
 * with the getter for its storage type. For an encrypted column it then decrypts by the declared
 * type. The columns list must be in the cursor's projection order, as TableAccess.query passes it.
 * Callers step with moveToFirst and moveToNext and call close when done.
 */
package com.evtaria.cache;

import com.evtaria.convert.AesCipher;

import java.util.List;

public final class RowCursor {
    private TableSchema schema;
    private List<String> columns;
    private android.database.Cursor cursor;
    private final AesCipher converter;

    public RowCursor(TableSchema schema, List<String> columns, android.database.Cursor cursor, AesCipher converter) {
        this.schema = schema;
        this.columns = columns;
        this.cursor = cursor;
        this.converter = converter;
    }

    /**
     * Get the cursor row value for column with name. Decrypt if the column is encrypted.
     *
     * @param column The column name, must pre-defined in schema
     */
    public final Object getValue(String column) throws Exception {
        // A name missing from the schema gives null here, and the storage type lookup below then
        // throws NullPointerException.
        Column col = schema.getColumn(column);
        Object value;
        int index = columns.indexOf(column);
        // Encrypted columns are read by their affinity: an encrypted INTEGER is stored as VARCHAR,
        // so it is read with getString and then decrypted from that text, while an encrypted BLOB
        // is read as bytes.
        switch (col.getStorageType()) {
            case VARCHAR:
                value = cursor.getString(index);
                break;
            case INTEGER:
            case TINYINT:
                value = cursor.getInt(index);
                break;
            case BIGINT:
            case LONG:
                value = cursor.getLong(index);
                break;
            case REAL:
            case FLOAT:
                value = cursor.getDouble(index);
                break;
            case BLOB:
            case CLOB:
                value = cursor.getBlob(index);
                break;
            default:
                value = cursor.getString(index);
        }
        if (col.isEncrypted()) {
            // A stored null comes back as null without decryption, matching encode, which passes
            // null through.
            if (value == null) {
                return null;
            }
            switch(col.getType()) {
                case VARCHAR:
                case CLOB:
                    value = converter.decryptString((String)value);
                    break;
                case INTEGER:
                case TINYINT:
                    value = converter.decryptInteger((String)value);
                    break;
                case BIGINT:
                case LONG:
                    value = converter.decryptLong((String)value);
                    break;
                case REAL:
                case FLOAT:
                    value = converter.decryptDouble((String)value);
                    break;
                case BLOB:
                    value = converter.decrypt((byte[])value);
                    break;
                // Only BOOLEAN reaches here; it is decrypted with decryptString from its text,
                // mirroring encode.
                default:
                    value = converter.decryptString(value.toString());
                    break;
            }
        }
        return value;
    }

    public final boolean moveToFirst() {
        return cursor.moveToFirst();
    }

    public final boolean moveToNext() {
        return cursor.moveToNext();
    }

    public final boolean isClosed() {
        return cursor.isClosed();
    }

    public final void close() {
        cursor.close();
    }
}
