/*
 * Lists the ids of the reports a user may open. It reads ReportDefinition once through
 * DataAccessUtil, with one criteria that matches public reports or reports the user owns. The
 * shared instance keeps no state between calls.
 */
package com.adventnet.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.ArrayList;
import java.util.List;

/**
 * Which reports a user may open.
 */
public class CustomReportUtil {

    private static final CustomReportUtil INSTANCE = new CustomReportUtil();

    public static CustomReportUtil getInstance() {
        return INSTANCE;
    }

    /** The ids of the public reports and of the user's own private ones. */
    public List<Long> getAllowedReportForUser(Long userId) throws Exception {
        // This is one OR criteria, so a report that is both public and owned by the user is a
        // single row, and its id is listed once.
        Criteria allowed = new Criteria(Column.getColumn("ReportDefinition", "IS_PUBLIC"), true, QueryConstants.EQUAL)
                .or(new Criteria(Column.getColumn("ReportDefinition", "OWNERID"), userId, QueryConstants.EQUAL));
        List<Long> reportIds = new ArrayList<>();
        for (Row report : DataAccessUtil.getInstance().get("ReportDefinition", allowed).getAllRows()) {
            reportIds.add((Long) report.get("REPORTID"));
        }
        return reportIds;
    }
}
