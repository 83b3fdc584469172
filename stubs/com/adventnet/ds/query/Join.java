/*
 * Stand-in for the query framework's Join: the base table's columns equal the joined table's
 * columns, pair by pair. Type 1 is a left join, 2 an inner join.
 */
package com.adventnet.ds.query;

import java.io.Serializable;

public class Join implements Serializable {
    private final String baseTableName;
    private final String referencedTableName;
    private final String[] baseTableColumns;
    private final String[] referencedTableColumns;
    private final int joinType;

    public Join(String baseTableName, String referencedTableName, String[] baseTableColumns, String[] referencedTableColumns, int joinType) {
        this.baseTableName = baseTableName;
        this.referencedTableName = referencedTableName;
        this.baseTableColumns = baseTableColumns;
        this.referencedTableColumns = referencedTableColumns;
        this.joinType = joinType;
    }

    public String getBaseTableName() {
        return baseTableName;
    }

    public String getReferencedTableName() {
        return referencedTableName;
    }

    public String[] getBaseTableColumns() {
        return baseTableColumns;
    }

    public String[] getReferencedTableColumns() {
        return referencedTableColumns;
    }

    public boolean isLeftJoin() {
        return joinType == 1;
    }
}
