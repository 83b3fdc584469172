/*
 * Stand-in for the query framework's SelectQuery, read by the persistence stand-in.
 */
package com.adventnet.ds.query;

import java.util.List;

public interface SelectQuery {
    void addSelectColumn(Column column);

    void addJoin(Join join);

    void setCriteria(Criteria criteria);

    void setRange(Range range);

    void addSortColumn(SortColumn sortColumn);

    Table getBaseTable();

    List<Column> getSelectColumns();

    List<Join> getJoins();

    Criteria getCriteria();

    Range getRange();

    List<SortColumn> getSortColumns();
}
