package com.adventnet.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;

/**
 * Values of the GlobalConfig table, by parameter and category.
 */
public class GlobalConfigUtil {

    private static final GlobalConfigUtil INSTANCE = new GlobalConfigUtil();

    public static GlobalConfigUtil getInstance() {
        return INSTANCE;
    }

    /** The PARAMVALUE of the parameter in the category, or null when there is none. */
    public String getGlobalConfigValue(String parameter, String category) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
        Object value = DBUtilities.getInstance().getResultObject("GlobalConfig", criteria, "PARAMVALUE");
        return value == null ? null : value.toString();
    }
}
