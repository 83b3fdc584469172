/*
 * Manages dashboard widgets that show saved reports. It creates, updates, deletes and lists paired
 * rows in the Widgets and ReportWidget tables, and works out how many more widgets each dashboard
 * tab can take. Reads go through getWidgetConfigurationFromCache, which loads one joined
 * Widgets/ReportWidget DataObject and keeps it in a cache registered against both tables; writes
 * go through ResourcesUtil and then add a system-log entry. Each tab has a string key and an int
 * index stored in DASHBOARDTAB, and a tab's custom-widget limit is the global maximum minus that
 * tab's fixed count of built-in widgets. Permission checks combine the current user id, the
 * SDAdmin role and the widget's ISPUBLIC flag, and making a widget public removes other users'
 * private widgets for the same report.
 */
package com.calvodex.servicedesk.reports.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.reports.utils.CustomReportUtil;
import com.adventnet.servicedesk.reports.utils.ReportUtil;
import com.adventnet.servicedesk.util.AeSdpBridgeInterface;
import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;
import com.adventnet.tools.prevalent.Wield;
import com.calvodex.servicedesk.dashboard.util.ManagerialDashBoardUtil;

import java.util.ArrayList;
import java.util.BitSet;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

import org.json.JSONObject;

/**
 * All fields are static, so the shared instance from getInstance carries no state of its own;
 * every method takes the current user from ServiceDeskUtil rather than from its arguments.
 */
public class WidgetUtil {

    public static final String IS_WIDGET_CHART = "IS_WIDGET_CHART";
    public static final String WIDGET_HEIGHT = "WIDGET_HEIGHT";
    public static final String WIDGET_WIDTH = "WIDGET_WIDTH";
    public static final String CHART_FILE_NAME = "CHART_FILE_NAME";
    /**
     * Created on the first getInstance call and reused for the life of the class loader.
     */
    private static WidgetUtil widgetUtil = null;
    private static Logger logger = Logger.getLogger(WidgetUtil.class.getName());
    /**
     * Tab names passed to getMaximumWidgetCount and
     * ManagerialDashBoardUtil.getExternalWidgetCount. The last three also serve as tabMap keys and
     * dashboardTab request values, but the helpdesk, problem-and-change, assets and projects names
     * differ from the request values ("helpdesk", "problemandchange", "assets", "projects").
     */
    private static final String HELPDESK_TAB_NAME = "Dashboard1";
    private static final String PROBLEM_AND_CHANGE_TAB_NAME = "BirdsView";
    private static final String ASSETS_TAB_NAME = "assetHome";
    private static final String PROJECTS_TAB_NAME = "projectHome";
    private static final String MSP_EXECUTIVE_TAB_NAME = "mspexecutive";
    private static final String SCP_CUSTOMER_TAB_NAME = "customer";
    private static final String SCP_ALLBU_TAB_NAME = "allbu";

    /**
     * Integer tab indexes stored in ReportWidget.DASHBOARDTAB. getCustomWidgetCriteria relies on
     * tabs 1 to 3 being its bit index plus one, so renumbering these changes which widgets that
     * criteria selects.
     */
    private static final int HELPDESK_TAB = 1;
    private static final int PROBLEM_AND_CHANGE_TAB = 2;
    private static final int ASSETS_TAB = 3;
    private static final int PROJECTS_TAB = 4;
    private static final int MSP_EXECUTIVE_TAB = 5;
    private static final int SCP_CUSTOMER_TAB = 6;
    private static final int SCP_ALLBU_TAB = 7;

    /**
     * Built-in widgets already shown on each tab. They are subtracted from the global maximum to
     * give the custom-widget limit and added back in getTotalWidgetsCountForTab; with a global
     * maximum of 20, helpdesk allows 20 - 10 = 10 custom widgets and projects 20 - 9 = 11.
     */
    private static final int DEFAULT_HELPDESK_TAB_COUNT = 10;
    private static final int DEFAULT_PROBLEM_AND_CHANGE_TAB_COUNT = 4;
    private static final int DEFAULT_ASSETS_TAB_COUNT = 4;
    private static final int DEFAULT_PROJECTS_TAB_COUNT = 9;
    private static final int DEFAULT_MSP_EXECUTIVE_TAB_COUNT = 16;
    private static final int DEFAULT_SCP_CUSTOMER_TAB_COUNT = 10;
    private static final int DEFAULT_SCP_ALLBU_TAB_COUNT = 10;

    /**
     * Synchronized on the class so two threads making the first call cannot each create an
     * instance.
     */
    public static synchronized WidgetUtil getInstance() throws Exception {
        if (widgetUtil == null) {
            widgetUtil = new WidgetUtil();
        }
        return widgetUtil;
    }

    /**
     * Renames the property keys built in getWidgetPropertiesMapFromRow. FUSIONCHART maps eight
     * internal keys to other output names; OTHER is built with no arguments, so its map is empty
     * and every key passes through unchanged.
     */
    private enum WidgetOptions {

        FUSIONCHART("isgraph", "widget_displayname", "widgetname", "reportid", "showdelete", "widgetid", "widgettype", "reporttype"),
        OTHER;
        private final Map<String, String> keysMap;
        /**
         * Position i of this array pairs with the i-th constructor argument. It is an instance
         * field because an enum constructor cannot read the enum's non-constant static fields, and
         * instance initialisers run before the constructor body, so the array is filled by the
         * time the loop reads it.
         */
        private final String[] keys = new String[]{"isIFrame", "widgetTitle", "iFrameName", "reportId", "showDelete", "widgetId", "widgetType", "reportType"};

        /**
         * Each argument becomes the output name for the internal key at the same index; more than
         * eight arguments would overrun the keys array.
         */
        private WidgetOptions(String... mappedKeyArr) {
            keysMap = new HashMap<String, String>();
            for (int i = 0; i < mappedKeyArr.length; i++) {
                keysMap.put(keys[i], mappedKeyArr[i]);
            }
        }

        /**
         * Falls back to the key itself, so unmapped keys keep their internal name under both
         * options: FUSIONCHART.getMappedKey("widgetTitle") gives "widget_displayname", while
         * FUSIONCHART.getMappedKey("url") gives "url".
         */
        private String getMappedKey(String key) {
            String returnVal = keysMap.get(key);
            return (returnVal != null) ? returnVal : key;
        }
    }

    /**
     * Reads the widget form from the request, picks the target tab, refuses when that tab has no
     * slots left, runs the public/private compatibility check, then inserts a Widgets row and a
     * linked ReportWidget row in one DataObject. Returns the WIDGETID read back from the stored
     * result. Any exception, including a localized limit message, propagates to the caller.
     */
    public Long addReportChartAsWidget(HttpServletRequest request) throws Exception {
        StringBuilder logBuffer = new StringBuilder();
        String widgetName = request.getParameter("widgetName");
        // Names of 50 characters or fewer are kept as sent, surrounding spaces included. Longer
        // names are trimmed then cut: a 60-character name with 5 leading spaces becomes 55
        // characters after trim and 50 after substring.
        if (widgetName != null && widgetName.length() > 50) {
            widgetName = widgetName.trim();
            widgetName = widgetName.substring(0, Math.min(widgetName.length(), 50));
        }
        logBuffer.append("WidgetName : ").append(widgetName);
        logBuffer.append("\n");
        String dashboardTabStr = request.getParameter("dashboardTab");
        logBuffer.append("DashboardTab : ").append(dashboardTabStr);
        logBuffer.append("\n");
        String isPublicStr = request.getParameter("ispublic");
        boolean isPublic = false;
        // Only the word "public", in any letter case, makes the widget public; a missing parameter
        // or any other value leaves it private.
        if ((isPublicStr != null) && (isPublicStr.equalsIgnoreCase("public"))) {
            isPublic = true;
        }
        logBuffer.append("ISPUBLIC : ").append(isPublicStr);
        logBuffer.append("\n");
        String widgetDesc = request.getParameter("widgetDesc");
        String reportId = request.getParameter("report_id");
        logBuffer.append("ReportId : ").append(reportId);
        logBuffer.append("\n");
        // Helpdesk is the default when dashboardTab is missing or not one of the recognised
        // values, so the helpdesk limit then applies.
        int dashboardTab = HELPDESK_TAB;
        int configurableWidgetCountForTab = 0;
        if ((dashboardTabStr != null) && (dashboardTabStr.equalsIgnoreCase("problemandchange"))) {
            dashboardTab = PROBLEM_AND_CHANGE_TAB;
            configurableWidgetCountForTab = getAllowedCountForProblem();
        } else if ((dashboardTabStr != null) && (dashboardTabStr.equalsIgnoreCase("assets"))) {
            dashboardTab = ASSETS_TAB;
            configurableWidgetCountForTab = getAllowedCountForAssets();
        } else if ((dashboardTabStr != null) && (dashboardTabStr.equalsIgnoreCase("projects"))) {
            dashboardTab = PROJECTS_TAB;
            configurableWidgetCountForTab = getAllowedCountForProjects();
        } else if ((dashboardTabStr != null) && (dashboardTabStr.equalsIgnoreCase("mspexecutive"))) {
            dashboardTab = MSP_EXECUTIVE_TAB;
            configurableWidgetCountForTab = getAllowedCount(MSP_EXECUTIVE_TAB_NAME, MSP_EXECUTIVE_TAB);
        } else if ((dashboardTabStr != null) && (dashboardTabStr.equalsIgnoreCase("customer"))) {
            dashboardTab = SCP_CUSTOMER_TAB;
            configurableWidgetCountForTab = getAllowedCount(SCP_CUSTOMER_TAB_NAME, SCP_CUSTOMER_TAB);
        } else if ((dashboardTabStr != null) && (dashboardTabStr.equalsIgnoreCase("allbu"))) {
            dashboardTab = SCP_ALLBU_TAB;
            configurableWidgetCountForTab = getAllowedCount(SCP_ALLBU_TAB_NAME, SCP_ALLBU_TAB);
        } else {
            configurableWidgetCountForTab = getAllowedCountForHelpdesk();
        }
        // A remaining count of zero or below stops the add with a message in the user's locale.
        // The count helpers also return 0 when their first computation throws, which lands here as
        // well.
        if (configurableWidgetCountForTab <= 0) {
            Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
            SDResourceBundle bnd = new SDResourceBundle(locale);
            throw new Exception(bnd.getString("sdp.dashboard.customwidget.maximumwidget.configured.error"));
        }

        // Runs before any row is built. Long.valueOf throws NumberFormatException when report_id
        // is absent or not numeric. In Add mode this throws when any public widget already exists
        // for the report, and for a public widget it deletes other users' private widgets for the
        // report before this method writes anything.
        checkCompatabilityForWidget(Long.valueOf(reportId), isPublic, "Add");

        DataObject widgetDO = ResourcesUtil.getInstance().constructDataObject();
        Row widgetRow = new Row("Widgets");
        widgetRow.set("WIDGETNAME", widgetName);
        widgetRow.set("DESCRIPTION", widgetDesc);
        // The report's type id decides the widget TYPE: 3 or 4 gives "Matrix", 1 gives "Chart",
        // and any other id leaves TYPE null.
        HashMap hash = ReportUtil.getInstance().getReportInformation(Long.valueOf(reportId));
        String reportTypeId = hash.get("REPORTTYPE_ID").toString();
        String reportType = null;
        if ("3".equals(reportTypeId) || "4".equals(reportTypeId)) {
            reportType = "Matrix";
        } else if ("1".equals(reportTypeId)) {
            reportType = "Chart";
        }
        widgetRow.set("TYPE", reportType);
        Row reportwidgetRow = new Row("ReportWidget");
        // Copies whatever WIDGETID the new Widgets row carries before insertion so both rows share
        // one key; the stored value is read back from the DataObject returned by add below.
        reportwidgetRow.set("WIDGETID", widgetRow.get("WIDGETID"));
        reportwidgetRow.set("REPORTID", reportId);
        reportwidgetRow.set("CREATEDBY", ServiceDeskUtil.getInstance().getUserId());
        reportwidgetRow.set("ISPUBLIC", isPublic);
        reportwidgetRow.set("DASHBOARDTAB", dashboardTab);
        reportwidgetRow.set("CREATEDTIME", System.currentTimeMillis());
        widgetDO.addRow(widgetRow);
        widgetDO.addRow(reportwidgetRow);
        // The reassignment matters: the returned DataObject holds the values as stored, and the
        // widget id is read from it.
        widgetDO = ResourcesUtil.getInstance().add(widgetDO);
        Long widgetId = (Long) widgetDO.getFirstValue("ReportWidget", "WIDGETID");
        // Log entry under "Report Widget"; the last number is 1 here, 2 in updateWidgetSettings
        // and 3 in the delete paths.
        ServiceDeskUtil.getInstance().populateSystemLog("Report Widget", "", logBuffer.toString(), "", 2, 1);
        return widgetId;
    }

    //WidgetOptions enum contains the key mapping that differs for both fusion chart and other widgets
    private ArrayList getWidgetsForUser(int tabIndex, WidgetOptions widgetOptionEnum) throws Exception {
        ArrayList widgetList = new ArrayList();
        long userId = ServiceDeskUtil.getInstance().getUserId();
        DataObject reportWidgetDO = getWidgetConfigurationFromCache();
        // These criteria filter rows of the cached DataObject in memory; no query is sent here.
        Criteria createdByCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), userId, QueryConstants.EQUAL);
        Criteria tabCriteria = new Criteria(Column.getColumn("ReportWidget", "DASHBOARDTAB"), tabIndex, QueryConstants.EQUAL);
        Criteria widgetCriteria = createdByCriteria.and(tabCriteria);
        Iterator itr = reportWidgetDO.getRows("ReportWidget", widgetCriteria);

        // Starts from the helpdesk maximum and replaces it for the other known tabs, so an unknown
        // tab index keeps the helpdesk maximum.
        int maximumAllowedWidgets = getMaximumHelpdeskWidgetCount();

        if (tabIndex == PROBLEM_AND_CHANGE_TAB) {
            maximumAllowedWidgets = getMaximumProblemAndChangeWidgetCount();
        } else if (tabIndex == ASSETS_TAB) {
            maximumAllowedWidgets = getMaximumAssetWidgetCount();
        } else if (tabIndex == PROJECTS_TAB) {
            maximumAllowedWidgets = getMaximumProjectWidgetCount();
        } else if (tabIndex == MSP_EXECUTIVE_TAB) {
            maximumAllowedWidgets = getMaximumWidgetCount(MSP_EXECUTIVE_TAB_NAME);
        } else if (tabIndex == SCP_CUSTOMER_TAB) {
            maximumAllowedWidgets = getMaximumWidgetCount(SCP_CUSTOMER_TAB_NAME);
        } else if (tabIndex == SCP_ALLBU_TAB) {
            maximumAllowedWidgets = getMaximumWidgetCount(SCP_ALLBU_TAB_NAME);
        }

        // In this loop the budget drops once per own row examined, whether or not its report is
        // allowed. Example: a maximum of 10 and 4 own rows, one for a disallowed report, lists 3
        // widgets and leaves 6 for public widgets.
        for (; itr.hasNext() && (maximumAllowedWidgets > 0); maximumAllowedWidgets--) {
            Row reportWidgetRow = (Row) itr.next();
            boolean isValidWidget = false;
            Long reportId = (Long) reportWidgetRow.get("REPORTID");
            // The allowed-report collection is fetched again for each row; only reports it
            // contains are listed.
            if (CustomReportUtil.getInstance().getAllowedReportForUser(userId).contains(reportId)) {
                isValidWidget = true;
            }
            if (isValidWidget) {
                HashMap<String, String> widgetPropertiesMap = getWidgetPropertiesMapFromRow(reportWidgetRow, widgetOptionEnum);
                if (widgetOptionEnum == WidgetOptions.FUSIONCHART) {
                    widgetList.add(new JSONObject(widgetPropertiesMap));
                } else {
                    widgetList.add(widgetPropertiesMap);
                }

            }

        }
        // Other users' public widgets on the same tab. The NOT_EQUAL on CREATEDBY keeps the user's
        // own public widgets, already listed above, from appearing twice.
        Criteria publicCriteria = new Criteria(Column.getColumn("ReportWidget", "ISPUBLIC"), true, QueryConstants.EQUAL);
        Criteria othersCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), userId, QueryConstants.NOT_EQUAL);
        widgetCriteria = othersCriteria.and(publicCriteria).and(tabCriteria);

        Iterator publicItr = reportWidgetDO.getRows("ReportWidget", widgetCriteria);

        // Here the budget drops only when a widget is actually added, and the loop ends when
        // either the rows or the budget run out.
        while (publicItr.hasNext() && (maximumAllowedWidgets > 0)) {
            Row reportWidgetRow = (Row) publicItr.next();
            boolean isValidWidget = false;
            Long reportId = (Long) reportWidgetRow.get("REPORTID");
            if (CustomReportUtil.getInstance().getAllowedReportForUser(userId).contains(reportId)) {
                isValidWidget = true;
            }
            if (isValidWidget) {
                HashMap<String, String> widgetPropertiesMap = getWidgetPropertiesMapFromRow(reportWidgetRow, widgetOptionEnum);
                if (widgetOptionEnum == WidgetOptions.FUSIONCHART) {
                    widgetList.add(new JSONObject(widgetPropertiesMap));
                } else {
                    widgetList.add(widgetPropertiesMap);
                }
                maximumAllowedWidgets--;
            }

        }
        return widgetList;
    }

    /**
     * True only when the report information holds a non-null CHART_ID; any exception is logged and
     * treated as no chart.
     */
    private boolean isChartAvailableForReport(long reportId) {
        boolean hasChart = false;
        try {
            HashMap hash = ReportUtil.getInstance().getReportInformation(reportId);
            if (hash.get("CHART_ID") != null) {
                hasChart = true;
            }

        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured in reportHasChart ", ex);
        }
        return hasChart;
    }

    /**
     * Collects ids of every widget for the report with the given visibility, whoever created it.
     * An exception is printed and the ids gathered so far, possibly none, are returned.
     */
    private ArrayList<Long> getWidgetsForReport(Long reportId, boolean isPublic) {
        ArrayList<Long> widgetList = new ArrayList();
        try {
            Criteria widgetCriteria = new Criteria(Column.getColumn("ReportWidget", "REPORTID"), reportId, QueryConstants.EQUAL);
            Criteria visiblityCriteria = new Criteria(Column.getColumn("ReportWidget", "ISPUBLIC"), isPublic, QueryConstants.EQUAL);
            widgetCriteria = widgetCriteria.and(visiblityCriteria);

            DataObject reportWidgetDO = getWidgetConfigurationFromCache();
            Iterator itr = reportWidgetDO.getRows("ReportWidget", widgetCriteria);
            while (itr.hasNext()) {
                Row widgetRow = (Row) itr.next();
                Long widgetId = (Long) widgetRow.get("WIDGETID");
                widgetList.add(widgetId);
            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return widgetList;
    }

    /**
     * Works in two phases. First it may reject: "Add" throws when any public widget exists for the
     * report, whatever the new widget's visibility; "Update" throws only when switching to public
     * and another user already owns a public widget for the report. Any other mode skips this
     * phase. Second, when the result is public, it deletes the report's private widgets created by
     * other users.
     */
    private void checkCompatabilityForWidget(Long reportId, boolean isPublic, String mode) throws Exception {
        Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
        SDResourceBundle bnd = new SDResourceBundle(locale);
        if (mode.equals("Add")) {
            if (isPublicWidgetAvailableForReport(reportId)) {
                throw new Exception(bnd.getString("sdp.dashboard.customwidget.publicwidget.available.error"));
            }
        } else if (mode.equals("Update")) {
            if (isPublic) {
                Criteria widgetCriteria = new Criteria(Column.getColumn("ReportWidget", "REPORTID"), reportId, QueryConstants.EQUAL);
                Criteria visiblityCriteria = new Criteria(Column.getColumn("ReportWidget", "ISPUBLIC"), true, QueryConstants.EQUAL);
                Criteria userCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.NOT_EQUAL);

                widgetCriteria = widgetCriteria.and(visiblityCriteria.and(userCriteria));

                DataObject reportWidgetDO = getWidgetConfigurationFromCache();
                Iterator itr = reportWidgetDO.getRows("ReportWidget", widgetCriteria);
                if (itr.hasNext()) {
                    throw new Exception(bnd.getString("sdp.dashboard.customwidget.publicwidget.available.error"));
                }
            }
        }

        // The deletion below is committed here, before the caller's own add or update, and is
        // logged before it runs.
        if (isPublic) {
            ArrayList<Long> privateWidgetsForReport = new ArrayList();
            Criteria widgetCriteria = new Criteria(Column.getColumn("ReportWidget", "REPORTID"), reportId, QueryConstants.EQUAL);
            Criteria visiblityCriteria = new Criteria(Column.getColumn("ReportWidget", "ISPUBLIC"), false, QueryConstants.EQUAL);
            Criteria userCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.NOT_EQUAL);
            widgetCriteria = widgetCriteria.and(visiblityCriteria.and(userCriteria));

            DataObject reportWidgetDO = getWidgetConfigurationFromCache();
            Iterator itr = reportWidgetDO.getRows("ReportWidget", widgetCriteria);
            while (itr.hasNext()) {
                Row widgetRow = (Row) itr.next();
                privateWidgetsForReport.add((Long) widgetRow.get("WIDGETID"));
            }
            if (privateWidgetsForReport.size() > 0) {
                // Deletes from Widgets by an IN list of the collected ids.
                Criteria deleteCriteria = new Criteria(Column.getColumn("Widgets", "WIDGETID"), privateWidgetsForReport.toArray(), QueryConstants.IN);
                StringBuilder logBuffer = new StringBuilder();
                logBuffer.append("Private Widgets with ID ").append(privateWidgetsForReport.toString()).append(" for ReportID ").append(reportId);
                logBuffer.append(" will be deleted for creating public widget");
                ServiceDeskUtil.getInstance().populateSystemLog("Report Widget", "", logBuffer.toString(), "", 2, 3);
                ResourcesUtil.getInstance().delete(deleteCriteria);
            }
        }
    }

    /**
     * True when at least one public widget exists for the report, whoever created it.
     */
    private boolean isPublicWidgetAvailableForReport(Long reportId) {
        boolean isAvailable = false;
        ArrayList<Long> publicWidgetsForReport = getWidgetsForReport(reportId, true);
        if (publicWidgetsForReport.size() > 0) {
            isAvailable = true;
        }
        return isAvailable;
    }

    /**
     * True when the current user already has a private widget for this report; an exception is
     * printed and gives false.
     */
    private boolean isPrivateWidgetCreatedByUser(Long reportId) {
        boolean isAvailable = false;
        try {
            Criteria widgetCriteria = new Criteria(Column.getColumn("ReportWidget", "REPORTID"), reportId, QueryConstants.EQUAL);
            Criteria visiblityCriteria = new Criteria(Column.getColumn("ReportWidget", "ISPUBLIC"), false, QueryConstants.EQUAL);
            Criteria userCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
            widgetCriteria = widgetCriteria.and(visiblityCriteria.and(userCriteria));
            DataObject reportWidgetDO = getWidgetConfigurationFromCache();
            final Iterator itr = reportWidgetDO.getRows("ReportWidget", widgetCriteria);
            if (itr.hasNext()) {
                isAvailable = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return isAvailable;
    }

    /**
     * The add button is hidden when customization is off, when the user may not create widgets, or
     * when the report already has a public widget or the user's own private one. Otherwise matrix
     * reports (type 3 or 4) show it, chart reports (type 1) show it only if a chart is defined,
     * and other types do not. Exceptions are logged and give false.
     */
    public boolean canShowAddButton(Long reportId) throws Exception {
        boolean showAdd = false;
        try {
            if (!isDashboardCustomizationEnabled() || !isWidgetEnabledForUser()) {
                return false;
            }
            HashMap hash = ReportUtil.getInstance().getReportInformation(reportId);
            String reportTypeId = hash.get("REPORTTYPE_ID").toString();
            if (isPublicWidgetAvailableForReport(reportId) || isPrivateWidgetCreatedByUser(reportId)) {
                return false;
            }
            if ("3".equals(reportTypeId) || "4".equals(reportTypeId)) {
                showAdd = true;
            } else if ("1".equals(reportTypeId)) {
                showAdd = isChartAvailableForReport(reportId);
            }

        } catch (Exception exp) {
            logger.log(Level.SEVERE, "Exception occured in canShowAddButton() ", exp);
        }
        return showAdd;
    }

    /**
     * SDAdmin users may edit when the report has a public widget; anyone else only when they
     * created a widget for the report, public or private. The same result becomes the showDelete
     * flag in getWidgetPropertiesMapFromRow.
     */
    public boolean canShowEditButton(Long reportId) {
        boolean showEditButton = false;
        if (!isDashboardCustomizationEnabled() || !isWidgetEnabledForUser()) {
            return false;
        }
        try {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && isPublicWidgetAvailableForReport(reportId)) {
                showEditButton = true;
            } else {
                Criteria widgetCriteria = new Criteria(Column.getColumn("ReportWidget", "REPORTID"), reportId, QueryConstants.EQUAL);
                Criteria userCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
                widgetCriteria = widgetCriteria.and(userCriteria);

                DataObject reportWidgetDO = getWidgetConfigurationFromCache();
                Iterator itr = reportWidgetDO.getRows("ReportWidget", widgetCriteria);
                if (itr.hasNext()) {
                    showEditButton = true;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return showEditButton;
    }

    /**
     * Returns the shared cached DataObject, so callers that change rows must clone it first, as
     * updateWidgetSettings does. On a miss, or when the cached object is empty, it reloads Widgets
     * joined with ReportWidget on WIDGETID and stores the result against both table names. With no
     * widgets at all the empty result counts as a miss, so each call reloads.
     */
    public DataObject getWidgetConfigurationFromCache() throws Exception {
        DataObject widgetDO = (DataObject) CacheUtil.getFromCache("WIDGET_CACHE");
        if (widgetDO == null || widgetDO.isEmpty()) {
            SelectQueryImpl widgetSql = new SelectQueryImpl(new Table("Widgets"));
            String[] joinCol1 = {"WIDGETID"};
            String[] joinCol2 = {"WIDGETID"};
            Join reportWidgetJoin = new Join("Widgets", "ReportWidget", joinCol1, joinCol2, 1);
            widgetSql.addJoin(reportWidgetJoin);
            widgetSql.addSelectColumn(Column.getColumn("Widgets", "*"));
            widgetSql.addSelectColumn(Column.getColumn("ReportWidget", "*"));
            widgetDO = DataAccessUtil.getInstance().get(widgetSql);
            final List tableLst=new ArrayList(2);
            tableLst.add("Widgets");
            tableLst.add("ReportWidget");
            CacheUtil.addToCache("WIDGET_CACHE", widgetDO, tableLst);
        }
        return widgetDO;
    }

    /**
     * SDAdmin users get the first widget for the report by any creator when a public one exists;
     * everyone else gets the first widget they created for the report. Returns null when none
     * matches or on an exception.
     */
    public Long getWidgetIdForEdit(Long reportId) {
        Long widgetId = null;
        try {
            Criteria widgetCriteria = new Criteria(Column.getColumn("ReportWidget", "REPORTID"), reportId, QueryConstants.EQUAL);
            if (!ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") || !isPublicWidgetAvailableForReport(reportId)) {
                Criteria userCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
                widgetCriteria = widgetCriteria.and(userCriteria);
            }
            DataObject reportWidgetDO = getWidgetConfigurationFromCache();
            Iterator itr = reportWidgetDO.getRows("ReportWidget", widgetCriteria);
            if (itr.hasNext()) {
                Row widgetRow = (Row) itr.next();
                widgetId = (Long) widgetRow.get("WIDGETID");
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return widgetId;
    }

    /**
     * Returns null for a null id, an empty map when no Widgets row matches, and a partly filled
     * map if an exception occurs midway.
     */
    public HashMap getWidgetConfigurations(Long widgetId) {
        HashMap widgetMap = null;
        if (widgetId != null) {
            widgetMap = new HashMap();
            try {
                Criteria widgetCriteria = new Criteria(Column.getColumn("Widgets", "WIDGETID"), widgetId, QueryConstants.EQUAL);
                DataObject reportWidgetDO = getWidgetConfigurationFromCache();
                Iterator itr = reportWidgetDO.getRows("Widgets", widgetCriteria);
                if (itr.hasNext()) {
                    Row widgetRow = (Row) itr.next();

                    Criteria reportWidgetCriteria = new Criteria(Column.getColumn("ReportWidget", "WIDGETID"), widgetId, QueryConstants.EQUAL);
                    Row reportWidgetRow = reportWidgetDO.getRow("ReportWidget", reportWidgetCriteria);

                    widgetMap.put("WIDGETID", widgetRow.get("WIDGETID"));
                    widgetMap.put("WIDGETNAME", widgetRow.get("WIDGETNAME"));
                    widgetMap.put("DESCRIPTION", widgetRow.get("DESCRIPTION"));
                    widgetMap.put("REPORTID", reportWidgetRow.get("REPORTID"));
                    widgetMap.put("DASHBOARDTAB", reportWidgetRow.get("DASHBOARDTAB"));

                    String tabName = "helpdesk";
                    // The stored index is turned back into the dashboardTab string that add and
                    // update accept, so an edit form can round-trip it; an unrecognised index maps
                    // to "helpdesk".
                    Integer tabSectionId = (Integer)reportWidgetRow.get("DASHBOARDTAB");
                    if(tabSectionId.equals(PROBLEM_AND_CHANGE_TAB)) tabName = "problemandchange";
                    else if(tabSectionId.equals(ASSETS_TAB)) tabName = "assets";
                    else if(tabSectionId.equals(PROJECTS_TAB)) tabName = "projects";
                    else if(tabSectionId.equals(MSP_EXECUTIVE_TAB)) tabName = "mspexecutive";
                    else if(tabSectionId.equals(SCP_CUSTOMER_TAB)) tabName = "customer";
                    else if(tabSectionId.equals(SCP_ALLBU_TAB)) tabName = "allbu";

                    widgetMap.put("DASHBOARDTAB", tabSectionId);                    
                    widgetMap.put("TABNAME", tabName);

                    widgetMap.put("ISPUBLIC", reportWidgetRow.get("ISPUBLIC"));
                    // Stores the creator's user name, not the id, and the creation time as
                    // Date.toString text in the JVM's default time zone.
                    widgetMap.put("CREATEDBY", ServiceDeskUtil.getInstance().getUserName((Long) reportWidgetRow.get("CREATEDBY")));
                    widgetMap.put("CREATEDTIME", new Date((Long) reportWidgetRow.get("CREATEDTIME")).toString());
                    Long lastUpdatedBy = (Long) reportWidgetRow.get("LASTUPDATEDBY");
                    Long lastUpdatedTime = (Long) reportWidgetRow.get("LASTUPDATEDTIME");
                    // Last-updated entries are added only when both values are present, so a
                    // never-updated widget has neither key.
                    if (!((lastUpdatedBy == null) || (lastUpdatedTime == null))) {
                        widgetMap.put("LASTUPDATEDBY", ServiceDeskUtil.getInstance().getUserName(lastUpdatedBy));
                        widgetMap.put("LASTUPDATEDTIME", new Date(lastUpdatedTime).toString());
                    }
                }
            } catch (Exception ex) {
                ex.printStackTrace();
            }
        }

        return widgetMap;
    }

    /**
     * Applies the edit form to an existing widget. The user must be SDAdmin on a public widget or
     * the widget's creator, otherwise it throws; an unknown widget_id makes it return without
     * changes, and a missing or non-numeric widget_id throws NumberFormatException. The report id
     * cannot be changed here.
     */
    public void updateWidgetSettings(HttpServletRequest request) throws Exception {
        StringBuilder logBuffer = new StringBuilder();
        Long widgetId = Long.valueOf(request.getParameter("widget_id"));
        Criteria widgetCriteria = new Criteria(Column.getColumn("Widgets", "WIDGETID"), widgetId, QueryConstants.EQUAL);

        DataObject widgetDO = getWidgetConfigurationFromCache();
        // Works on a clone so the cached DataObject is not altered if the update fails partway.
        widgetDO = (DataObject) widgetDO.clone();
        Row reportWidgetRow = widgetDO.getRow("ReportWidget", widgetCriteria);

        if (reportWidgetRow != null) {
            // Boolean.TRUE.equals treats a null ISPUBLIC as not public rather than throwing.
            boolean isUserPermittedForUpdate = ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin") && Boolean.TRUE.equals(reportWidgetRow.get("ISPUBLIC"));
            if (!isUserPermittedForUpdate) {
                Long createdBy = (Long) reportWidgetRow.get("CREATEDBY");
                isUserPermittedForUpdate = (createdBy != null) && (createdBy.longValue() == ServiceDeskUtil.getInstance().getUserId());
            }
            if (!isUserPermittedForUpdate) {
                throw new Exception("User do not have permission to update the custom widget created by another user");
            }
            Row widgetRow = widgetDO.getRow("Widgets", widgetCriteria);

            String widgetName = request.getParameter("widgetName");
            // Same length rule as in addReportChartAsWidget: only names over 50 characters are
            // trimmed and cut to 50.
            if ((widgetName != null) && (widgetName.length() > 50)) {
                widgetName = widgetName.trim();
                widgetName = widgetName.substring(0, Math.min(widgetName.length(), 50));
            }
            logBuffer.append("WidgetID : ").append(widgetId);
            logBuffer.append("\n");
            logBuffer.append("WidgetName : ").append(widgetName);
            logBuffer.append("\n");

            String dashboardTabStr = request.getParameter("dashboardTab");
            logBuffer.append("DashboardTab : ").append(dashboardTabStr);
            logBuffer.append("\n");

            String isPublicStr = request.getParameter("ispublic");
            Boolean isPublic = false;

            if ((isPublicStr != null) && (isPublicStr.equalsIgnoreCase("public"))) {
                isPublic = true;
            }
            logBuffer.append("ISPUBLIC : ").append(isPublicStr);
            logBuffer.append("\n");

            String widgetDesc = request.getParameter("widgetDesc");

            Long reportId = (Long) reportWidgetRow.get("REPORTID");
            logBuffer.append("ReportId : ").append(reportId);
            logBuffer.append("\n");
            // The compatibility check runs only when visibility changes. Going public to private
            // calls it with isPublic false, which in Update mode neither rejects nor deletes
            // anything.
            Boolean isPublic_OldSettings = (Boolean) reportWidgetRow.get("ISPUBLIC");

            if (!isPublic_OldSettings.equals(isPublic)) {
                checkCompatabilityForWidget(reportId, isPublic, "Update");
            }
            widgetRow.set("WIDGETNAME", widgetName);
            widgetRow.set("DESCRIPTION", widgetDesc);

            // Writes the report id read from the same row back unchanged.
            reportWidgetRow.set("REPORTID", reportId);
            reportWidgetRow.set("LASTUPDATEDBY", ServiceDeskUtil.getInstance().getUserId());

            // As in add, a missing or unrecognised tab resets the widget to helpdesk; the per-tab
            // limit is not consulted when the tab changes.
            int dashboardTab = HELPDESK_TAB;
            if ((dashboardTabStr != null) && (dashboardTabStr.equalsIgnoreCase("problemandchange"))) {
                dashboardTab = PROBLEM_AND_CHANGE_TAB;
            } else if ((dashboardTabStr != null) && (dashboardTabStr.equalsIgnoreCase("assets"))) {
                dashboardTab = ASSETS_TAB;
            } else if ((dashboardTabStr != null) && (dashboardTabStr.equalsIgnoreCase("projects"))) {
                dashboardTab = PROJECTS_TAB;
            } else if ((dashboardTabStr != null) && (dashboardTabStr.equalsIgnoreCase("mspexecutive"))) {
                dashboardTab = MSP_EXECUTIVE_TAB;
            } else if ((dashboardTabStr != null) && (dashboardTabStr.equalsIgnoreCase("customer"))) {
                dashboardTab = SCP_CUSTOMER_TAB;
            } else if ((dashboardTabStr != null) && (dashboardTabStr.equalsIgnoreCase("allbu"))) {
                dashboardTab = SCP_ALLBU_TAB;
            }

            reportWidgetRow.set("ISPUBLIC", isPublic);
            reportWidgetRow.set("DASHBOARDTAB", dashboardTab);
            reportWidgetRow.set("LASTUPDATEDTIME", System.currentTimeMillis());

            widgetDO.updateRow(widgetRow);
            widgetDO.updateRow(reportWidgetRow);
            // One update call persists both changed rows.
            ResourcesUtil.getInstance().update(widgetDO);
            ServiceDeskUtil.getInstance().populateSystemLog("Report Widget", "", logBuffer.toString(), "", 2, 2);
        }

    }

    /**
     * Permitted when the user is SDAdmin and the widget is public for the given report, or when
     * the user created it for that report. A report id that does not match the widget gives no
     * permission and throws. The delete targets the Widgets row by id.
     */
    public void deleteWidget(Long widgetId, Long reportId) throws Exception {
        DataObject widgetDO = getWidgetConfigurationFromCache();

        if (widgetDO != null) {
            Criteria widgetIdCriteria = new Criteria(Column.getColumn("ReportWidget", "WIDGETID"), widgetId, QueryConstants.EQUAL);
            Criteria reportIdCriteria = new Criteria(Column.getColumn("ReportWidget", "REPORTID"), reportId, QueryConstants.EQUAL);
            Criteria visiblityCriteria = new Criteria(Column.getColumn("ReportWidget", "ISPUBLIC"), true, QueryConstants.EQUAL);
            boolean isUserPermittedForDelete = (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")) && (widgetDO.getRow("ReportWidget", visiblityCriteria.and(widgetIdCriteria.and(reportIdCriteria))) != null);
            if (!isUserPermittedForDelete) {
                Criteria ownerCrit = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
                isUserPermittedForDelete = widgetDO.getRow("ReportWidget", ownerCrit.and(widgetIdCriteria.and(reportIdCriteria))) != null;
            }
            if (isUserPermittedForDelete) {
                Criteria deleteCriteria = new Criteria(Column.getColumn("Widgets", "WIDGETID"), widgetId, QueryConstants.EQUAL);
                StringBuilder logBuffer = new StringBuilder();
                ResourcesUtil.getInstance().delete(deleteCriteria);
                logBuffer.append("Widget Id : ").append(widgetId).append(" for Report Id:").append(reportId);
                logBuffer.append(" is deleted");
                ServiceDeskUtil.getInstance().populateSystemLog("Report Widget", "", logBuffer.toString(), "", 2, 3);
            } else {
                throw new Exception("User do not have permission to delete the custom report created by another user");
            }
        }
    }

    /**
     * True only when the Wield user type is non-null, is not "F", and the Dashboard module is
     * enabled; an exception in the module check is printed and gives false.
     */
    public boolean isDashboardCustomizationEnabled() {
        boolean isEnabled = false;
        Wield weild = Wield.getInstance();
        String licenseType = weild.getUserType();
        try {
            if ((licenseType != null)
                     && (!licenseType.equals("F"))
                     && (ServiceDeskUtil.getInstance().isModuleEnabled("Dashboard"))) {
                isEnabled = true;
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return isEnabled;
    }

    /**
     * Defaults to true: only an IS_PUBLIC value equal to "false" in any letter case makes it
     * false, and any exception, including a non-String value, is logged and leaves it true.
     */
    public boolean isPublicReport(long reportId) {
        boolean isPublicReport = true;
        try {
            HashMap hash = ReportUtil.getInstance().getReportInformation(reportId);
            String reportTypeStr = (String) hash.get("IS_PUBLIC");
            if ((reportTypeStr != null) && (reportTypeStr.equalsIgnoreCase("false"))) {
                isPublicReport = false;
            }
        } catch (Exception ex) {
            logger.log(Level.SEVERE, "Exception occured in reportHasChart ", ex);
        }
        return isPublicReport;
    }

    /**
     * Only users holding SDAdmin, SDSiteAdmin or SDCo-ordinator are considered; for them the
     * per-user report property "<userId>_cancreate" decides, and a missing value means false.
     */
    private boolean isWidgetEnabledForUser() {
        Boolean canCreate = false;
        try {
            if (ServiceDeskUtil.getInstance().isUserContainsRole("SDAdmin")
                     || ServiceDeskUtil.getInstance().isUserContainsRole("SDSiteAdmin")
                     || ServiceDeskUtil.getInstance().isUserContainsRole("SDCo-ordinator")) {
                canCreate = (Boolean) ReportUtil.getInstance().getUserReportProperties(ServiceDeskUtil.getInstance().getUserId() + "_" + "cancreate");
                if (canCreate == null) {
                    canCreate = false;
                }
            }
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return canCreate;
    }

    /**
     * Maps each tab key to its localized label with the remaining and maximum custom-widget
     * counts, adding only tabs the user's type, roles, licence and enabled modules allow. The
     * LinkedHashMap keeps insertion order, which is the order the tabs are added below. An
     * exception stops the build and the tabs added so far are returned.
     */
    public LinkedHashMap getTabsForDashBoard() {
        LinkedHashMap tabMap = new LinkedHashMap();

        try {
            
            Locale locale = ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId());
            SDResourceBundle bnd = new SDResourceBundle(locale);
            //HELPDESK_TAB
            if (ServiceDeskUtil.getInstance().getUserType() != null && ServiceDeskUtil.getInstance().getUserType().equals("Technician")
                    && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                String label = null;
                //count the no of  charts configured by the user
                if (getAllowedCountForHelpdesk() > 0) {
                    label = bnd.getString("sdp.dashboard.addtodashboard.label.available", new Object[]{getAllowedCountForHelpdesk(), getMaximumHelpdeskWidgetCount()});
                } else {
                    label = bnd.getString("sdp.dashboard.addtodashboard.label.notavailable");
                }
                tabMap.put("helpdesk", bnd.getString("sdp.admin.leftpanel.helpdesk") + " [" + label + "]");
            }
            //Problem and change tab
            boolean isChgEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("ChangeModule");
            boolean isProbEnabled = ServiceDeskUtil.getInstance().isModuleEnabled("ProblemModule");
            boolean isProbChgEnabled = isProbEnabled && isChgEnabled;
            // The tab appears when either module is enabled; the title names both, change only or
            // problem only depending on which modules are on and which view roles the user holds.
            if (isProbChgEnabled || isChgEnabled || isProbEnabled) {
                String title = null;
                if (isProbChgEnabled && (ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges") && ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems"))) {
                    title = bnd.getString("sdp.home.dashboard.problemchange");
                } else if (isChgEnabled && (ServiceDeskUtil.getInstance().isUserContainsRole("ViewChanges"))) {
                    title = bnd.getString("sdp.home.dashboard.change");
                } else if (isProbEnabled && (ServiceDeskUtil.getInstance().isUserContainsRole("ViewProblems"))) {
                    title = bnd.getString("sdp.home.dashboard.problem");
                }
                String label = null;
                if (getAllowedCountForProblem() > 0) {
                    label = bnd.getString("sdp.dashboard.addtodashboard.label.available", new Object[]{getAllowedCountForProblem(), getMaximumProblemAndChangeWidgetCount()});
                } else {
                    label = bnd.getString("sdp.dashboard.addtodashboard.label.notavailable");
                }
                tabMap.put("problemandchange", title + " [" + label + "]");
            }
            //Assets tab
            if ((ServiceDeskUtil.getInstance().isModuleEnabled("Assets")) && (ServiceDeskUtil.getInstance().isUserContainsRole("ViewInventoryWS"))) {
                String label = null;
                if (getAllowedCountForAssets() > 0) {
                    label = bnd.getString("sdp.dashboard.addtodashboard.label.available", new Object[]{getAllowedCountForAssets(), getMaximumAssetWidgetCount()});
                } else {
                    label = bnd.getString("sdp.dashboard.addtodashboard.label.notavailable");
                }
                tabMap.put("assets", bnd.getString("sdp.header.inventory") + " [" + label + "]");
            }
            //projects tab            
            AeSdpBridgeInterface sdpBridge = null;
            // The bridge is created by reflection only in a service-desk build; without it the
            // projects tab is never added.
            if (ServiceDeskUtil.getInstance().isServiceDeskBuild()) {
                sdpBridge = (AeSdpBridgeInterface) Class.forName("com.adventnet.servicedesk.utils.AeSdpBridgeImpl").newInstance();
            }
            // Projects has no "not available" label: the counts are shown even when the remaining
            // count is zero or negative, as for the MSP and SCP tabs below.
            if (ServiceDeskUtil.getInstance().isModuleEnabled("Projects") && sdpBridge != null && sdpBridge.isUserAllowedToViewProjectsTab()) {
                String label = bnd.getString("sdp.dashboard.addtodashboard.label.available", new Object[]{getAllowedCountForProjects(),
                           getMaximumProjectWidgetCount()});
                tabMap.put("projects", bnd.getString("sdp.header.projects") + " [" + label + "]");
            }

            //MSP Executive tab
            if (ServiceDeskUtil.isMSPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("MSPDashboardOwner")) {
                String label = bnd.getString("sdp.dashboard.addtodashboard.label.available", new Object[]{getAllowedCount(MSP_EXECUTIVE_TAB_NAME, MSP_EXECUTIVE_TAB), getMaximumWidgetCount(MSP_EXECUTIVE_TAB_NAME)});
                tabMap.put(MSP_EXECUTIVE_TAB_NAME, bnd.getString("sdp.msp.dashboard.name") + " [ " + label + " ]");
            }

            //SCP customer tab
            if (ServiceDeskUtil.isSCPLicense() && ServiceDeskUtil.getInstance().isUserContainsRole("ViewRequests")) {
                String label = bnd.getString("sdp.dashboard.addtodashboard.label.available", new Object[]{getAllowedCount(SCP_CUSTOMER_TAB_NAME, SCP_CUSTOMER_TAB), getMaximumWidgetCount(SCP_CUSTOMER_TAB_NAME)});
                tabMap.put(SCP_CUSTOMER_TAB_NAME, bnd.getString("sdp.dashboard.common.customerwidgets") + " [ " + label + " ]");

                // The all-BU tab is checked only inside the customer branch, so it needs the SCP
                // licence, the ViewRequests role and the ENABLEDDASHBOARD/ALLBU global flag.
                boolean isPermissionAllBu = ServiceDeskUtil.getInstance().getGlobalConfigParamValueAsBooleanLiteral("ENABLEDDASHBOARD", "ALLBU");


                if (isPermissionAllBu) {
                    label = bnd.getString("sdp.dashboard.addtodashboard.label.available", new Object[]{getAllowedCount(SCP_ALLBU_TAB_NAME, SCP_ALLBU_TAB), getMaximumWidgetCount(SCP_ALLBU_TAB_NAME)});
                    tabMap.put(SCP_ALLBU_TAB_NAME, bnd.getString("sdp.dashboard.common.allbuwidgets") + " [ " + label + " ]");
                }

            }

        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return tabMap;
    }

    /**
     * Counts the current user's own widgets on the tab, public and private alike; returns 0
     * without reading the cache when customization is disabled.
     */
    private int getWidgetsCountConfiguredByUserForTab(int dashboardTab) throws Exception {
        int availableCount = 0;

        if (!isDashboardCustomizationEnabled()) {
            return availableCount;
        }
        DataObject widgetConfigDO = getWidgetConfigurationFromCache();
        Criteria tabCriteria = new Criteria(Column.getColumn("ReportWidget", "DASHBOARDTAB"), dashboardTab, QueryConstants.EQUAL);
        Criteria userCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
        Criteria widgetCriteria = tabCriteria.and(userCriteria);

        Iterator itr = widgetConfigDO.getRows("ReportWidget", widgetCriteria);
        while (itr.hasNext()) {
            itr.next();
            availableCount++;
        }
        return availableCount;
    }

    /**
     * Global maximum minus the tab's built-in widgets; with a maximum of 20, helpdesk gives 10,
     * problem-and-change and assets 16, and projects 11.
     */
    private int getMaximumHelpdeskWidgetCount() throws Exception {
        return getMaxAllowedWidgetCount() - DEFAULT_HELPDESK_TAB_COUNT;
    }

    private int getMaximumProblemAndChangeWidgetCount() throws Exception {
        return getMaxAllowedWidgetCount() - DEFAULT_PROBLEM_AND_CHANGE_TAB_COUNT;
    }

    private int getMaximumAssetWidgetCount() throws Exception {
        return getMaxAllowedWidgetCount() - DEFAULT_ASSETS_TAB_COUNT;
    }

    private int getMaximumProjectWidgetCount() throws Exception {
        return getMaxAllowedWidgetCount() - DEFAULT_PROJECTS_TAB_COUNT;
    }

    /**
     * Picks the built-in count by tab name; an unrecognised name subtracts nothing, so it returns
     * the full global maximum. With a maximum of 20, each of the three named tabs gives 10, and
     * MSP executive gives 4.
     */
    private int getMaximumWidgetCount(String tabName) throws Exception {
        int defaultWidgetCount = 0;
        if (tabName.equals(MSP_EXECUTIVE_TAB_NAME)) {
            defaultWidgetCount = DEFAULT_MSP_EXECUTIVE_TAB_COUNT;
        }
        if (tabName.equals(SCP_CUSTOMER_TAB_NAME)) {
            defaultWidgetCount = DEFAULT_SCP_CUSTOMER_TAB_COUNT;
        }
        if (tabName.equals(SCP_ALLBU_TAB_NAME)) {
            defaultWidgetCount = DEFAULT_SCP_ALLBU_TAB_COUNT;
        }
        return getMaxAllowedWidgetCount() - defaultWidgetCount;
    }

    /**
     * Remaining helpdesk slots are the maximum, minus the user's own widgets, minus the external
     * widget count reported for the tab. Example: maximum 20 - 10 = 10, 3 own widgets and 2
     * external ones leave 5. The result can be negative; if the first step throws it stays 0.
     */
    private int getAllowedCountForHelpdesk() {
        int allowedCount = 0;
        try {
            long userId = ServiceDeskUtil.getInstance().getUserId();
            allowedCount = getMaximumHelpdeskWidgetCount() - getWidgetsCountConfiguredByUserForTab(HELPDESK_TAB);
            allowedCount = allowedCount - ManagerialDashBoardUtil.getInstance().getExternalWidgetCount(userId, HELPDESK_TAB_NAME);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return allowedCount;
    }

    /**
     * Same calculation for the problem-and-change tab; with a global maximum of 20, 1 own widget
     * and no external ones it gives 16 - 1 = 15.
     */
    private int getAllowedCountForProblem() {
        int allowedCount = 0;
        try {
            long userId = ServiceDeskUtil.getInstance().getUserId();
            allowedCount = getMaximumProblemAndChangeWidgetCount() - getWidgetsCountConfiguredByUserForTab(PROBLEM_AND_CHANGE_TAB);
            allowedCount = allowedCount - ManagerialDashBoardUtil.getInstance().getExternalWidgetCount(userId, PROBLEM_AND_CHANGE_TAB_NAME);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return allowedCount;
    }

    /**
     * Same calculation for the assets tab, using its own index for the own-widget count and its
     * name for the external count.
     */
    private int getAllowedCountForAssets() {
        int allowedCount = 0;
        try {
            long userId = ServiceDeskUtil.getInstance().getUserId();
            allowedCount = getMaximumAssetWidgetCount() - getWidgetsCountConfiguredByUserForTab(ASSETS_TAB);
            allowedCount = allowedCount - ManagerialDashBoardUtil.getInstance().getExternalWidgetCount(userId, ASSETS_TAB_NAME);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return allowedCount;
    }

    /**
     * Same calculation for the projects tab; getTabsForDashBoard shows its result even when it is
     * not positive.
     */
    private int getAllowedCountForProjects() {
        int allowedCount = 0;
        try {
            long userId = ServiceDeskUtil.getInstance().getUserId();
            allowedCount = getMaximumProjectWidgetCount() - getWidgetsCountConfiguredByUserForTab(PROJECTS_TAB);
            allowedCount = allowedCount - ManagerialDashBoardUtil.getInstance().getExternalWidgetCount(userId, PROJECTS_TAB_NAME);
        } catch (Exception ex) {
            ex.printStackTrace();
        }
        return allowedCount;
    }

    /**
     * Generic form for the name-based tabs. tabName drives the maximum and the external count
     * while tabIndex drives the own-widget count, so both must refer to the same tab.
     */
    private int getAllowedCount(String tabName, int tabIndex) {
        int allowedCount = 0;
        try {
            long userId = ServiceDeskUtil.getInstance().getUserId();
            allowedCount = getMaximumWidgetCount(tabName) - getWidgetsCountConfiguredByUserForTab(tabIndex);
            allowedCount = allowedCount - ManagerialDashBoardUtil.getInstance().getExternalWidgetCount(userId, tabName);
        } catch (Exception ex) {
            ex.printStackTrace();
        }

        return allowedCount;
    }

    /**
     * Plain maps keyed by the internal property names, with isIFrame set to "false".
     */
    public ArrayList getWidgetsForHelpdesk() throws Exception {
        return getWidgetsForUser(HELPDESK_TAB, WidgetOptions.OTHER);
    }

    /**
     * True returns JSONObjects with the FUSIONCHART key names; false matches the no-argument form.
     * Each tab below has the same pair of overloads.
     */
    public ArrayList getWidgetsForHelpdesk(boolean newDashboard) throws Exception {
        return getWidgetsForUser(HELPDESK_TAB, (newDashboard) ? WidgetOptions.FUSIONCHART : WidgetOptions.OTHER);
    }

    /**
     * MSP executive tab, capped by getMaximumWidgetCount for its name.
     */
    public ArrayList getWidgetsForMSP_Executive() throws Exception {
        return getWidgetsForUser(MSP_EXECUTIVE_TAB, WidgetOptions.OTHER);
    }

    public ArrayList getWidgetsForMSP_Executive(boolean newDashboard) throws Exception {
        return getWidgetsForUser(MSP_EXECUTIVE_TAB, (newDashboard) ? WidgetOptions.FUSIONCHART : WidgetOptions.OTHER);
    }

    /**
     * Problem-and-change tab, plain-map form.
     */
    public ArrayList getWidgetsForProblemAndChange() throws Exception {
        return getWidgetsForUser(PROBLEM_AND_CHANGE_TAB, WidgetOptions.OTHER);
    }

    public ArrayList getWidgetsForProblemAndChange(boolean newDashboard) throws Exception {
        return getWidgetsForUser(PROBLEM_AND_CHANGE_TAB, (newDashboard) ? WidgetOptions.FUSIONCHART : WidgetOptions.OTHER);
    }

    /**
     * Assets tab, plain-map form.
     */
    public ArrayList getWidgetsForAssets() throws Exception {
        return getWidgetsForUser(ASSETS_TAB, WidgetOptions.OTHER);
    }

    public ArrayList getWidgetsForAssets(boolean newDashboard) throws Exception {
        return getWidgetsForUser(ASSETS_TAB, (newDashboard) ? WidgetOptions.FUSIONCHART : WidgetOptions.OTHER);
    }

    /**
     * Projects tab, plain-map form.
     */
    public ArrayList getWidgetsForProjects() throws Exception {
        return getWidgetsForUser(PROJECTS_TAB, WidgetOptions.OTHER);
    }

    public ArrayList getWidgetsForProjects(boolean newDashboard) throws Exception {
        return getWidgetsForUser(PROJECTS_TAB, (newDashboard) ? WidgetOptions.FUSIONCHART : WidgetOptions.OTHER);
    }

    /**
     * SCP customer tab, plain-map form.
     */
    public ArrayList getWidgetsForSCPCustomer() throws Exception {
        return getWidgetsForUser(SCP_CUSTOMER_TAB, WidgetOptions.OTHER);
    }

    public ArrayList getWidgetsForSCPCustomer(boolean newDashboard) throws Exception {
        return getWidgetsForUser(SCP_CUSTOMER_TAB, (newDashboard) ? WidgetOptions.FUSIONCHART : WidgetOptions.OTHER);
    }

    /**
     * SCP all-BU tab, plain-map form.
     */
    public ArrayList getWidgetsForSCPAllBU() throws Exception {
        return getWidgetsForUser(SCP_ALLBU_TAB, WidgetOptions.OTHER);
    }

    public ArrayList getWidgetsForSCPAllBU(boolean newDashboard) throws Exception {
        return getWidgetsForUser(SCP_ALLBU_TAB, (newDashboard) ? WidgetOptions.FUSIONCHART : WidgetOptions.OTHER);
    }

    /**
     * One global value from the DASHBOARD_CONFIGURATIONS category serves as the maximum for every
     * tab, not only helpdesk. Integer.valueOf throws when the stored text is not an integer.
     */
    public int getMaxAllowedWidgetCount() throws Exception {
        DataObject globalConfigDO = ServiceDeskUtil.getInstance().getGlobalConfigCache();
        Criteria categoryCriteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), "DASHBOARD_CONFIGURATIONS", QueryConstants.EQUAL);
        Criteria paramCriteria = categoryCriteria.and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "MAX_ALLOWED_WIDGETS_FOR_HELPDESK", QueryConstants.EQUAL));
        Row globalConfigRow = globalConfigDO.getRow("GlobalConfig", paramCriteria);
        String paramValue = (String) globalConfigRow.get("PARAMVALUE");
        return Integer.valueOf(paramValue);
    }

    /**
     * Builds the string property map the dashboard uses to render one widget. Name, description
     * and type come from the matching Widgets row; ids and visibility come from the ReportWidget
     * row; each key is renamed through the given option. Example: widget 7 named "Sales" for
     * report 42 gives iFrameName "Sales_7", url
     * "/GenerateReportWidget.do?widget_id=7&report_id=42" and customwidgetid "7_42".
     */
    private HashMap<String, String> getWidgetPropertiesMapFromRow(Row reportWidgetRow, WidgetOptions widgetOptionEnum) throws Exception {
        String widgetUrl = "/GenerateReportWidget.do?widget_id=";
        Long widgetId = (Long) reportWidgetRow.get("WIDGETID");
        Long reportId = (Long) reportWidgetRow.get("REPORTID");

        Criteria widgetCriteria = new Criteria(Column.getColumn("Widgets", "WIDGETID"), widgetId, QueryConstants.EQUAL);
        DataObject reportWidgetDO = getWidgetConfigurationFromCache();
        Row widgetRow = reportWidgetDO.getRow("Widgets", widgetCriteria);

        String widgetName = (String) widgetRow.get("WIDGETNAME");
        String widgetDesc = (String) widgetRow.get("DESCRIPTION");
        String widgetType = (String) widgetRow.get("TYPE");
        Boolean isPublic = (Boolean) reportWidgetRow.get("ISPUBLIC");

        HashMap<String, String> widgetPropertiesMap = new HashMap();
        //for fusion chart widgets this key is set to "true"
        widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("isIFrame"), ((widgetOptionEnum == WidgetOptions.FUSIONCHART) ? "true" : "false"));
        widgetPropertiesMap.put("module", "Custom");
        widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("widgetTitle"), widgetName);
        widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("widgetDescription"), widgetDesc);
        widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("iFrameName"), widgetName + "_" + widgetId);
        widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("url"), widgetUrl + widgetId + "&report_id=" + reportId);
        // Reflects whether the current user may edit widgets of this report, so every widget for
        // the same report gets the same flag.
        widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("showDelete"), String.valueOf(canShowEditButton(reportId)));
        widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("reportType"), widgetType);
        widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("widgetId"), String.valueOf(widgetId));
        widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("customwidgetid"), String.valueOf(widgetId)+"_"+String.valueOf(reportId));
        widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("reportId"), String.valueOf(reportId));
        // Visibility is sent as the text "public" or "private" under the mapped widgetType key.
        if (isPublic) {
            widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("widgetType"), "public");
        } else {
            widgetPropertiesMap.put(widgetOptionEnum.getMappedKey("widgetType"), "private");
        }

        return widgetPropertiesMap;
    }

    /**
     * Counts widgets on the tab that the user created or that are public, then adds the tab's
     * built-in count. Example: on helpdesk, 2 own widgets and 3 public ones by others give 5 + 10
     * = 15; an own public widget matches the OR once. Unlike getWidgetsForUser there is no
     * allowed-report filter or cap, and an unknown tab gives 0.
     */
    private int getTotalWidgetsCountForTab(int dashboardTab) throws Exception {
        int availableCount = 0;
        DataObject widgetConfigDO = getWidgetConfigurationFromCache();
        Criteria tabCriteria = new Criteria(Column.getColumn("ReportWidget", "DASHBOARDTAB"), dashboardTab, QueryConstants.EQUAL);
        Criteria userCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), ServiceDeskUtil.getInstance().getUserId(), QueryConstants.EQUAL);
        Criteria publicCriteria = new Criteria(Column.getColumn("ReportWidget", "ISPUBLIC"), true, QueryConstants.EQUAL);
        Criteria widgetCriteria = tabCriteria.and(userCriteria.or(publicCriteria));

        Iterator itr = widgetConfigDO.getRows("ReportWidget", widgetCriteria);
        while (itr.hasNext()) {
            itr.next();
            availableCount++;
        }
        int totalCount = 0;
        if (dashboardTab == HELPDESK_TAB) {
            totalCount = availableCount + DEFAULT_HELPDESK_TAB_COUNT;
        } else if (dashboardTab == PROBLEM_AND_CHANGE_TAB) {
            totalCount = availableCount + DEFAULT_PROBLEM_AND_CHANGE_TAB_COUNT;
        } else if (dashboardTab == ASSETS_TAB) {
            totalCount = availableCount + DEFAULT_ASSETS_TAB_COUNT;
        } else if (dashboardTab == PROJECTS_TAB) {
            totalCount = availableCount + DEFAULT_PROJECTS_TAB_COUNT;
        } else if(dashboardTab == MSP_EXECUTIVE_TAB){
            totalCount = availableCount + DEFAULT_MSP_EXECUTIVE_TAB_COUNT;
        }else if(dashboardTab == SCP_CUSTOMER_TAB){
            totalCount = availableCount + DEFAULT_SCP_CUSTOMER_TAB_COUNT;
        }else if(dashboardTab == SCP_ALLBU_TAB){
            totalCount = availableCount + DEFAULT_SCP_ALLBU_TAB_COUNT;
        }
        return totalCount;
    }

    /**
     * Each of these public methods returns getTotalWidgetsCountForTab for one fixed tab index.
     */
    public int getTotalWidgetsCountForHelpdesk() throws Exception {
        return getTotalWidgetsCountForTab(HELPDESK_TAB);
    }
    
     public int getTotalWidgetsCountForSCPCustomer() throws Exception {
        return getTotalWidgetsCountForTab(SCP_CUSTOMER_TAB);
    }
     
    public int getTotalWidgetsCountForSCPAllBU() throws Exception {
        return getTotalWidgetsCountForTab(SCP_ALLBU_TAB);
    }

    public int getTotalWidgetsCountForProblemAndChange() throws Exception {
        return getTotalWidgetsCountForTab(PROBLEM_AND_CHANGE_TAB);
    }

    public int getTotalWidgetsCountForAssets() throws Exception {
        return getTotalWidgetsCountForTab(ASSETS_TAB);
    }

    public int getTotalWidgetsCountForProjects() throws Exception {
        return getTotalWidgetsCountForTab(PROJECTS_TAB);
    }

    /**
     * Returns an empty, unmodifiable list when the user has none of the view roles checked in
     * getCustomWidgetCriteria. Otherwise each visible widget yields a map with name, widgetid,
     * reportid and dashboard_tab_id, the name coming from the matching Widgets row.
     */
    public List<Map> getAllCustomWidgetDetailsForUser() throws Exception {
        Criteria widgetCriteria = getCustomWidgetCriteria();
        if (widgetCriteria == null) {
            return Collections.EMPTY_LIST;
        }
        DataObject reportWidgetDO = getWidgetConfigurationFromCache();
        Iterator itr = reportWidgetDO.getRows("ReportWidget", widgetCriteria);
        List<Map> details = new ArrayList();
        final String nameKey = "name";
        final String idKey = "widgetid";
        final String reportidKey = "reportid";
        final String dashboardTabKey = "dashboard_tab_id";
        while (itr.hasNext()) {
            Row reportWidgetRow = (Row) itr.next();
            Number widgetId = (Number) reportWidgetRow.get("WIDGETID");
            Row widgetRow = reportWidgetDO.getRow("Widgets", new Criteria(new Column("Widgets", "WIDGETID"), widgetId, QueryConstants.EQUAL));
            String widgetName = (String) widgetRow.get("WIDGETNAME");
            Map rowData = new HashMap(4);
            rowData.put(nameKey, widgetName);
            rowData.put(idKey, widgetId);
            rowData.put(reportidKey, reportWidgetRow.get("REPORTID"));
            rowData.put(dashboardTabKey, reportWidgetRow.get("DASHBOARDTAB"));
            details.add(rowData);
        }
        return details;
    }

    /**
     * Bit 0 stands for ViewRequests (tab 1), bit 1 for ViewChanges or ViewProblems (tab 2) and bit
     * 2 for ViewInventoryWS (tab 3). No bits gives null; all three leave the tab unrestricted, so
     * tabs 4 to 7 are included too. Otherwise only the set tabs match: ViewRequests with
     * ViewInventoryWS sets bits 0 and 2 and gives DASHBOARDTAB 1 or 3. A failing role check keeps
     * the bits set before it.
     */
    public Criteria getCustomWidgetCriteria() throws Exception {
        ServiceDeskUtil sdUtil = ServiceDeskUtil.getInstance();
        BitSet bitset = new BitSet(3);
        try {
            if (sdUtil.isUserContainsRole("ViewRequests")) {
                bitset.set(0);
            }
            if (sdUtil.isUserContainsRole("ViewChanges")
                    || sdUtil.isUserContainsRole("ViewProblems")) {
                bitset.set(1);
            }
            if (sdUtil.isUserContainsRole("ViewInventoryWS")) {
                bitset.set(2);
            }
        } catch (Exception ee) {
            ee.printStackTrace();
        }
        int cardinality = bitset.cardinality();
        if (cardinality == 0) {
            return null;
        }
        long userId = ServiceDeskUtil.getInstance().getUserId();
        Criteria createdByCriteria = new Criteria(Column.getColumn("ReportWidget", "CREATEDBY"), userId, QueryConstants.EQUAL);
        Criteria publicCriteria = new Criteria(Column.getColumn("ReportWidget", "ISPUBLIC"), true, QueryConstants.EQUAL);
        // Own widgets of any visibility plus every public widget, before any tab restriction.
        Criteria widgetCriteria = createdByCriteria.or(publicCriteria);
        if (cardinality != 3) {
            Criteria dashboardTabCrit = null;
            for (int i = bitset.nextSetBit(0); i >= 0; i = bitset.nextSetBit(i + 1)) {
                if (i >= 0) {
                    Criteria crt = new Criteria(Column.getColumn("ReportWidget", "DASHBOARDTAB"), i + 1, QueryConstants.EQUAL);
                    dashboardTabCrit = (dashboardTabCrit == null) ? crt : dashboardTabCrit.or(crt);
                }
            }
            widgetCriteria = widgetCriteria.and(dashboardTabCrit);
        }
        return widgetCriteria;
    }

    /**
     * True when a ReportWidget row pairs this widget id with this report id; no user or visibility
     * check is made, and any exception gives false.
     */
    public boolean isValidCustomReportWidget(Long widgetId, Long reportId) {
        boolean isValid = false;
        try {
            DataObject reportWidgetDO = getWidgetConfigurationFromCache();
            if (reportWidgetDO != null) {
                Criteria widgetIdCriteria = new Criteria(Column.getColumn("ReportWidget", "WIDGETID"), widgetId, QueryConstants.EQUAL);
                Criteria reportIdCriteria = new Criteria(Column.getColumn("ReportWidget", "REPORTID"), reportId, QueryConstants.EQUAL);
                isValid = reportWidgetDO.getRow("ReportWidget", widgetIdCriteria.and(reportIdCriteria)) != null;
            }
        } catch (Exception e) {
            e.printStackTrace();
            isValid = false;
        }
        return isValid;
    }
}
