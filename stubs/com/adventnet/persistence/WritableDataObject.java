/*
 * Stand-in for the persistence framework's WritableDataObject, the one DataObject it hands out.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.stream.Collectors;

public class WritableDataObject implements DataObject {
    private List<Row> rows = new ArrayList<>();
    private List<Row> addedRows = new ArrayList<>();
    private List<Row> updatedRows = new ArrayList<>();

    private List<Row> rowsOf(String tableName, Criteria criteria) {
        return rows.stream()
                .filter(row -> row.getTableName().equalsIgnoreCase(tableName))
                .filter(row -> criteria == null || criteria.matches(row::get))
                .collect(Collectors.toList());
    }

    public Row getRow(String tableName) {
        return getRow(tableName, null);
    }

    public Row getRow(String tableName, Criteria criteria) {
        List<Row> found = rowsOf(tableName, criteria);
        return found.isEmpty() ? null : found.get(0);
    }

    public Iterator getRows(String tableName) {
        return getRows(tableName, null);
    }

    public Iterator getRows(String tableName, Criteria criteria) {
        return rowsOf(tableName, criteria).iterator();
    }

    public Row getFirstRow(String tableName) {
        return getRow(tableName);
    }

    public Object getFirstValue(String tableName, String columnName) {
        return getValue(tableName, columnName, null);
    }

    public Object getValue(String tableName, String columnName, Criteria criteria) {
        Row row = getRow(tableName, criteria);
        return row == null ? null : row.get(columnName);
    }

    public DataObject getDataObject(String tableName, Criteria criteria) {
        WritableDataObject result = new WritableDataObject();
        result.rows.addAll(rowsOf(tableName, criteria));
        return result;
    }

    public boolean isEmpty() {
        return rows.isEmpty();
    }

    public boolean containsTable(String tableName) {
        return getRow(tableName) != null;
    }

    public void addRow(Row row) {
        rows.add(row);
        addedRows.add(row);
    }

    public void updateRow(Row row) {
        if (rows.stream().noneMatch(r -> r == row)) {
            rows.add(row);
        }
        if (updatedRows.stream().noneMatch(r -> r == row)) {
            updatedRows.add(row);
        }
    }

    public List<Row> getAllRows() {
        return rows;
    }

    public List<Row> getAddedRows() {
        return addedRows;
    }

    public List<Row> getUpdatedRows() {
        return updatedRows;
    }

    @Override
    public Object clone() {
        WritableDataObject copy = new WritableDataObject();
        for (Row row : rows) {
            Row rowCopy = (Row) row.clone();
            copy.rows.add(rowCopy);
            if (addedRows.contains(row)) {
                copy.addedRows.add(rowCopy);
            }
            if (updatedRows.contains(row)) {
                copy.updatedRows.add(rowCopy);
            }
        }
        return copy;
    }

    @Override
    public String toString() {
        return rows.toString();
    }
}
