/*
 * Stand-in for the query framework's SelectQueryImpl: holds what a select asks for.
 */
package com.adventnet.ds.query;

import java.util.ArrayList;
import java.util.List;

public class SelectQueryImpl implements SelectQuery {
    private final Table baseTable;
    private final List<Column> selectColumns = new ArrayList<>();
    private final List<Join> joins = new ArrayList<>();
    private final List<SortColumn> sortColumns = new ArrayList<>();
    private Criteria criteria;
    private Range range;

    public SelectQueryImpl(Table baseTable) {
        this.baseTable = baseTable;
    }

    public void addSelectColumn(Column column) {
        selectColumns.add(column);
    }

    public void addJoin(Join join) {
        joins.add(join);
    }

    public void setCriteria(Criteria criteria) {
        this.criteria = criteria;
    }

    public void setRange(Range range) {
        this.range = range;
    }

    public void addSortColumn(SortColumn sortColumn) {
        sortColumns.add(sortColumn);
    }

    public Table getBaseTable() {
        return baseTable;
    }

    public List<Column> getSelectColumns() {
        return selectColumns;
    }

    public List<Join> getJoins() {
        return joins;
    }

    public Criteria getCriteria() {
        return criteria;
    }

    public Range getRange() {
        return range;
    }

    public List<SortColumn> getSortColumns() {
        return sortColumns;
    }
}
