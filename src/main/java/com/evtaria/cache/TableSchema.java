/*
 * Holds a table name and its columns keyed by column name. Adding a column whose name is already
 * present replaces the earlier one, and looking up an unknown name returns null.
 */
package com.evtaria.cache;

import java.util.HashMap;
import java.util.Map;

public final class TableSchema {
    private String name;
    private Map<String, Column> columns;

    public TableSchema(String name) {
        this.name = name;
        columns = new HashMap<String, Column>();
    }

    public final String getName() {
        return name;
    }

    public final Column getColumn(String name) {
        return columns.get(name);
    }

    public final void addColumn(Column column) {
        columns.put(column.getName(), column);
    }
}
