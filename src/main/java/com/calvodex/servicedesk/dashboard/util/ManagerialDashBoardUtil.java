package com.calvodex.servicedesk.dashboard.util;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.servicedesk.utils.DataAccessUtil;

/**
 * The managerial dashboard's widgets on the users' dashboard tabs (ExternalWidget).
 */
public class ManagerialDashBoardUtil {

    private static final ManagerialDashBoardUtil INSTANCE = new ManagerialDashBoardUtil();

    public static ManagerialDashBoardUtil getInstance() {
        return INSTANCE;
    }

    /** How many such widgets the user has on the tab (Dashboard1, BirdsView, assetHome, ...). */
    public int getExternalWidgetCount(Long userId, String tabName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("ExternalWidget", "USERID"), userId, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("ExternalWidget", "TABNAME"), tabName, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get("ExternalWidget", criteria).getAllRows().size();
    }
}
