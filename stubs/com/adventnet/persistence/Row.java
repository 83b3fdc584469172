/*
 * Stand-in for the persistence framework's Row: the values of one row of a table, by column name
 * (case-insensitive). A new Row holds a UniqueValueHolder for each generated column of its table.
 */
package com.adventnet.persistence;

import java.io.Serializable;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

public class Row implements Serializable, Cloneable {
    private final String tableName;
    private TreeMap<String, Object> values = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
    private LinkedHashSet<String> changedColumns = new LinkedHashSet<>();

    public Row(String tableName) {
        this.tableName = tableName;
        for (String column : DataAccess.getGeneratedColumns(tableName)) {
            values.put(column, new UniqueValueHolder());
        }
    }

    Row(String tableName, Map<String, Object> storedValues) {
        this.tableName = tableName;
        values.putAll(storedValues);
    }

    public String getTableName() {
        return tableName;
    }

    public Object get(String columnName) {
        Object value = values.get(columnName);
        if (value instanceof UniqueValueHolder && ((UniqueValueHolder) value).value != null) {
            return ((UniqueValueHolder) value).value;
        }
        return value;
    }

    public String getString(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value.toString();
    }

    public Long getLong(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString());
    }

    public Boolean getBoolean(String columnName) {
        Object value = get(columnName);
        return value == null ? null : value instanceof Boolean ? (Boolean) value : Boolean.valueOf(value.toString());
    }

    public void set(String columnName, Object value) {
        values.put(columnName, value);
        changedColumns.add(columnName);
    }

    Map<String, Object> getValues() {
        return Collections.unmodifiableMap(values);
    }

    Set<String> getChangedColumns() {
        return changedColumns;
    }

    /** After a write: generated ids become plain values, and nothing counts as changed. */
    void stored() {
        values.replaceAll((column, value) -> value instanceof UniqueValueHolder && ((UniqueValueHolder) value).value != null ? ((UniqueValueHolder) value).value : value);
        changedColumns.clear();
    }

    @Override
    public Object clone() {
        try {
            Row copy = (Row) super.clone();
            copy.values = new TreeMap<>(values);
            copy.changedColumns = new LinkedHashSet<>(changedColumns);
            return copy;
        } catch (CloneNotSupportedException e) {
            throw new IllegalStateException(e);
        }
    }

    @Override
    public String toString() {
        return tableName + values;
    }
}
