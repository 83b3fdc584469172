package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DBUtilities;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;

/**
 * Reports (ReportDefinition) and the users' report settings (ReportUserSettings).
 */
public class ReportUtil {

    private static final ReportUtil INSTANCE = new ReportUtil();

    public static ReportUtil getInstance() {
        return INSTANCE;
    }

    /** The report's REPORTNAME, REPORTTYPE_ID, IS_PUBLIC, CHART_ID and OWNERID as text, null where unset. */
    public HashMap getReportInformation(Long reportId) throws Exception {
        Row report = DataAccessUtil.getInstance().get("ReportDefinition", new Criteria(Column.getColumn("ReportDefinition", "REPORTID"), reportId, QueryConstants.EQUAL)).getRow("ReportDefinition");
        if (report == null) {
            throw new Exception("No report with id " + reportId);
        }
        HashMap<String, String> information = new HashMap<>();
        for (String column : new String[] {"REPORTNAME", "REPORTTYPE_ID", "IS_PUBLIC", "CHART_ID", "OWNERID"}) {
            information.put(column, report.getString(column));
        }
        return information;
    }

    /**
     * A user's report setting by "userId_setting", e.g. "1_cancreate": that column of the user's
     * ReportUserSettings row, or null where the user has none.
     */
    public Object getUserReportProperties(String key) throws Exception {
        int split = key.indexOf('_');
        Criteria user = new Criteria(Column.getColumn("ReportUserSettings", "USERID"), Long.valueOf(key.substring(0, split)), QueryConstants.EQUAL);
        return DBUtilities.getInstance().getResultObject("ReportUserSettings", user, key.substring(split + 1));
    }
}
