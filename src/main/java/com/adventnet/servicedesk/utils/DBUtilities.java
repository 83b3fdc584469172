package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.DataObject;

/**
 * Single-value reads.
 */
public class DBUtilities {

    private static final DBUtilities INSTANCE = new DBUtilities();

    public static DBUtilities getInstance() {
        return INSTANCE;
    }

    /** The column's value in the first row of the table that matches the criteria, or null. */
    public Object getResultObject(String tableName, Criteria criteria, String columnName) throws Exception {
        DataObject dataObject = DataAccessUtil.getInstance().get(tableName, criteria);
        return dataObject.getFirstValue(tableName, columnName);
    }
}
