/*
 * Stand-in for the query framework's UpdateQuery: set columns of the rows that match a criteria.
 */
package com.adventnet.ds.query;

import java.util.Map;

public interface UpdateQuery {
    void setCriteria(Criteria criteria);

    void setUpdateColumn(String columnName, Object value);

    String getTableName();

    Criteria getCriteria();

    Map<String, Object> getUpdateColumns();
}
