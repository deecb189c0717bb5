/*
 * Describes one table column: its name, its declared type and whether its values are stored
 * encrypted. An encrypted column is stored as an affinity type rather than its declared type.
 * encode turns a plain value into its encrypted form with AesCipher, choosing the cipher method by
 * declared type. TableSchema holds these columns, and RowCursor reads by the storage type and then
 * decrypts by the declared type.
 */
package com.evtaria.cache;

import com.evtaria.convert.AesCipher;

public final class Column {
    public enum ColumnType {
        VARCHAR,
        INTEGER,
        LONG,
        TINYINT,
        BIGINT,
        BOOLEAN,
        FLOAT,
        REAL,
        CLOB,
        BLOB;

        public static ColumnType[] copyValues() {
            return values().clone();
        }

        /**
         * BLOB and CLOB map to CLOB and every other type maps to VARCHAR, so an encrypted LONG
         * column is stored as VARCHAR.
         */
        public final ColumnType toAffinity() {
            switch (this) {
                case BLOB:
                case CLOB:
                    return CLOB;
                default:
                    return VARCHAR;
            }
        }
    }

    private String name;
    private ColumnType type;
    private boolean encrypted;

    public Column(String name, ColumnType type, boolean encrypted) {
        this.name = name;
        this.type = type;
        this.encrypted = encrypted;
    }

    public final String getName() {
        return name;
    }

    public final ColumnType getType() {
        return type;
    }

    public final boolean isEncrypted() {
        return encrypted;
    }

    // The type the values are stored as; encrypted types use affinity
    public final ColumnType getStorageType() {
        return encrypted ? type.toAffinity() : type;
    }

    /**
     * Null passes through unencoded. Otherwise the value is cast to the Java type of the declared
     * type: String for VARCHAR and CLOB, Integer for INTEGER and TINYINT, Long for LONG and
     * BIGINT, Double for FLOAT and REAL, and byte[] for BLOB. Any other object type throws
     * ClassCastException.
     */
    public final Object encode(Object value, AesCipher converter) throws Exception {
        if (value == null) {
            return null;
        }
        switch(type) {
            case VARCHAR:
            case CLOB:
                value = converter.encryptString((String)value);
                break;
            case INTEGER:
            case TINYINT:
                value = converter.encryptInteger((Integer)value);
                break;
            case BIGINT:
            case LONG:
                value = converter.encryptLong((Long)value);
                break;
            case REAL:
            case FLOAT:
                value = converter.encryptDouble((Double)value);
                break;
            case BLOB:
                value = converter.encrypt((byte[])value);
                break;
            // Only BOOLEAN reaches here, and it is encrypted as its toString text.
            default:
                value = converter.encryptString(value.toString());
                break;
        }
        return value;
    }
}
