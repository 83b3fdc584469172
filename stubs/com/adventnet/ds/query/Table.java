/*
 * Stand-in for the query framework's Table: a table named in a query.
 */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Table implements Serializable {
    private final String tableName;

    public Table(String tableName) {
        this.tableName = tableName;
    }

    public static Table getTable(String tableName) {
        return new Table(tableName);
    }

    public String getTableName() {
        return tableName;
    }
}
