package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;

import java.util.List;

/**
 * Reads of the application's tables, handed on to the persistence layer.
 */
public class DataAccessUtil {

    private static final DataAccessUtil INSTANCE = new DataAccessUtil();

    public static DataAccessUtil getInstance() {
        return INSTANCE;
    }

    public DataObject get(SelectQuery query) throws Exception {
        return DataAccess.get(query);
    }

    public DataObject get(String tableName, Criteria criteria) throws Exception {
        return DataAccess.get(tableName, criteria);
    }

    /** The tables, joined by their foreign keys, whose rows match the criteria. */
    public DataObject get(List tableNames, Criteria criteria) throws Exception {
        return DataAccess.get(tableNames, criteria);
    }
}
