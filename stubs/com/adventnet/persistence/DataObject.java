/*
 * Stand-in for the persistence framework's DataObject: rows of one or more tables, read from the
 * database or gathered to be written. The filters with a Criteria pick rows of the named table and
 * match each criterion's column by its name within the row.
 */
package com.adventnet.persistence;

import com.adventnet.ds.query.Criteria;

import java.util.Iterator;
import java.util.List;

public interface DataObject extends Cloneable {
    Row getRow(String tableName);

    Row getRow(String tableName, Criteria criteria);

    Iterator getRows(String tableName);

    Iterator getRows(String tableName, Criteria criteria);

    Row getFirstRow(String tableName);

    Object getFirstValue(String tableName, String columnName);

    Object getValue(String tableName, String columnName, Criteria criteria);

    DataObject getDataObject(String tableName, Criteria criteria);

    boolean isEmpty();

    boolean containsTable(String tableName);

    void addRow(Row row);

    void updateRow(Row row);

    Object clone();

    /** Every row, in the order read or added. */
    List<Row> getAllRows();

    /** Rows added since the last write. */
    List<Row> getAddedRows();

    /** Rows marked as updated since the last write. */
    List<Row> getUpdatedRows();
}
