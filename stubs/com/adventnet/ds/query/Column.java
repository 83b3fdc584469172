/*
 * Stand-in for the query framework's Column: a column of a table, or every column ("*") of one
 * table or, with a null table, of all tables of a query. The persistence stand-in turns it into SQL.
 */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Column implements Serializable {
    private final String tableAlias;
    private final String columnName;

    public Column(String tableAlias, String columnName) {
        this.tableAlias = tableAlias;
        this.columnName = columnName;
    }

    public static Column getColumn(String tableAlias, String columnName) {
        return new Column(tableAlias, columnName);
    }

    public String getTableAlias() {
        return tableAlias;
    }

    public String getColumnName() {
        return columnName;
    }
}
