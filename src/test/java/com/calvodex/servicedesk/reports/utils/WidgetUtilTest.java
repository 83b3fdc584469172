/*
 * Exercises WidgetUtil's report-widget operations against the database under real sign-ins. Each
 * test signs in, creates reports and widgets through the helpers, then checks configurations,
 * listings, counts, permissions and dashboard tabs, sometimes after switching user, licence user
 * type or the product.edition property. The helpers record every created widget and report id, and
 * tidy deletes those rows after each test. Tidy also removes the ExternalWidget rows named "test",
 * resets the licence user type to "F", clears the edition property and signs out, so no test's
 * changes reach the next one. Requests are Mockito mocks that answer only the parameters given.
 */
package com.calvodex.servicedesk.reports.utils;

import static org.junit.jupiter.api.Assertions.*;
import static org.mockito.Mockito.*;

import com.adventnet.authentication.SignIn;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.tools.prevalent.TestLicence;
import java.util.*;
import javax.servlet.http.HttpServletRequest;
import org.json.JSONObject;
import org.junit.jupiter.api.*;

class WidgetUtilTest {
    /**
     * Filled only by insert's callers report and add, and emptied from the database in tidy; rows
     * created any other way must be removed elsewhere, as the role grant is in a finally block.
     */
    private final List<Long> widgets = new ArrayList<>(), reports = new ArrayList<>();
    /**
     * English texts used to compare the messages of expected exceptions.
     */
    private final SDResourceBundle bundle = new SDResourceBundle(Locale.ENGLISH);
    private WidgetUtil util;

    @BeforeEach
    void start() throws Exception {
        util = WidgetUtil.getInstance();
    }

    @AfterEach
    void tidy() throws Exception {
        TestLicence.setUserType("F");
        System.clearProperty("product.edition");
        SignIn.signOut();
        // The IN criteria take every tracked id at once; ExternalWidget rows are not tracked, so
        // they are matched by their shared name "test".
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("Widgets", "WIDGETID"), widgets.toArray(), QueryConstants.IN));
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ReportDefinition", "REPORTID"), reports.toArray(), QueryConstants.IN));
        ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("ExternalWidget", "WIDGETNAME"), "test", QueryConstants.EQUAL));
    }

    /**
     * Parameters come as alternating name and value; values are turned into strings and a null
     * value stays null, e.g. request("ispublic", null) makes getParameter("ispublic") return null.
     * Names not listed also return Mockito's default null. An odd-length list throws at params[i +
     * 1].
     */
    private static HttpServletRequest request(Object... params) {
        HttpServletRequest request = mock(HttpServletRequest.class);
        for (int i = 0; i < params.length; i += 2) {
            when(request.getParameter((String) params[i])).thenReturn(params[i + 1] == null ? null : params[i + 1].toString());
        }
        return request;
    }

    /**
     * Builds one row from alternating column and value pairs and adds it. The id is read from the
     * row after add, REPORTID for ReportDefinition and WIDGETID for any other table; the
     * ExternalWidget callers ignore it.
     */
    private Long insert(String table, Object... values) throws Exception {
        DataObject dataObject = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row(table);
        for (int i = 0; i < values.length; i += 2) {
            row.set((String) values[i], values[i + 1]);
        }
        dataObject.addRow(row);
        ResourcesUtil.getInstance().add(dataObject);
        return row.getLong(table.equals("ReportDefinition") ? "REPORTID" : "WIDGETID");
    }

    /** A report of the signed-in user. */
    private Long report(int type, boolean isPublic, Long chartId) throws Exception {
        // OWNERID is the signed-in user's id, so a user must be signed in first; the returned id
        // is the one just appended.
        reports.add(insert("ReportDefinition", "REPORTNAME", "test", "REPORTTYPE_ID", type, "IS_PUBLIC", isPublic, "CHART_ID", chartId, "OWNERID", SignIn.getUserId()));
        return reports.get(reports.size() - 1);
    }

    private Long add(String tab, String isPublic, Long reportId) throws Exception {
        // The name "w" + reportId + tab is later matched in the system log and the display name;
        // for example, report 5 on helpdesk gives "w5helpdesk".
        widgets.add(util.addReportChartAsWidget(request("widgetName", "w" + reportId + tab, "widgetDesc", "about", "dashboardTab", tab, "ispublic", isPublic, "report_id", reportId)));
        return widgets.get(widgets.size() - 1);
    }

    private static List<String> ids(List<?> list, String key) {
        List<String> ids = new ArrayList<>();
        // Handles both listing forms: JSONObject entries are read with getString, map entries are
        // stringified so Long ids compare with strings. A missing map key throws
        // NullPointerException.
        list.forEach(w -> ids.add(w instanceof JSONObject ? ((JSONObject) w).getString(key) : ((Map<?, ?>) w).get(key).toString()));
        return ids;
    }

    @Test
    void addsWidgetOnEachTabAndReadsItBack() throws Exception {
        SignIn.signIn("administrator");
        Long chart = report(1, true, 1L), matrix = report(3, true, null);
        String[] tabs = {"helpdesk", "problemandchange", "assets", "projects", "mspexecutive", "customer", "allbu", "elsewhere"};
        for (int i = 0; i < tabs.length; i++) {
            // Even indexes use the chart report and odd ones the matrix report; a null ispublic is
            // expected to be stored as false.
            Long id = add(tabs[i], null, i % 2 == 0 ? chart : matrix);
            Map<?, ?> config = util.getWidgetConfigurations(id);
            // Known tabs are expected to be numbered 1 to 7 in array order, e.g. "assets" at index
            // 2 gives 3, while the unknown "elsewhere" at index 7 falls back to helpdesk, number
            // 1.
            assertEquals(i == 7 ? "helpdesk" : tabs[i], config.get("TABNAME"));
            assertEquals(i == 7 ? 1 : i + 1, config.get("DASHBOARDTAB"));
            assertEquals(List.of(id, false, "administrator", "about"), List.of(config.get("WIDGETID"), config.get("ISPUBLIC"), config.get("CREATEDBY"), config.get("DESCRIPTION")));
        }
        assertEquals(widgets.get(0), util.getWidgetIdForEdit(chart));
        // Two widgets land on helpdesk: the chart at index 0 and the matrix added for "elsewhere",
        // hence Chart then Matrix.
        assertEquals(List.of("Chart", "Matrix"), ids(util.getWidgetsForHelpdesk(), "reportType"));
        assertEquals(20, util.getMaxAllowedWidgetCount());
        assertEquals(12, util.getTotalWidgetsCountForHelpdesk());
        assertEquals(11, util.getTotalWidgetsCountForSCPAllBU());
        // The audit entry must match the whole multi-line description; "ISPUBLIC : null" shows
        // that the raw parameter is logged, not the stored false.
        DataObject log = DataAccessUtil.getInstance().get("SystemLog", new Criteria(Column.getColumn("SystemLog", "DESCRIPTION"),
                "WidgetName : w" + chart + "helpdesk\nDashboardTab : helpdesk\nISPUBLIC : null\nReportId : " + chart + "\n", 0));
        assertEquals(1L, log.getFirstValue("SystemLog", "USERID"));

        // A 51-character name, 49 'n' plus two spaces, is expected to be stored trimmed.
        // widgetDesc and ispublic are not given, so the mock returns null for them.
        widgets.add(util.addReportChartAsWidget(request("widgetName", "n".repeat(49) + "  ", "dashboardTab", "assets", "report_id", matrix)));
        assertEquals("n".repeat(49), util.getWidgetConfigurations(widgets.get(widgets.size() - 1)).get("WIDGETNAME"));
    }

    @Test
    void refusesAddWithoutSlotOrBesideAPublicWidgetAndPublicAddDropsOthersPrivateWidgets() throws Exception {
        SignIn.signIn("technician");
        Long reportId = report(3, true, null);
        Long techniciansWidget = add("mspexecutive", null, reportId);
        for (int i = 0; i < 4; i++) {
            // Four external widgets for user 2 fill the mspexecutive tab beside the technician's
            // widget, so the next add there must be refused.
            insert("ExternalWidget", "USERID", 2L, "TABNAME", "mspexecutive", "WIDGETNAME", "test");
        }
        Exception full = assertThrows(Exception.class, () -> add("mspexecutive", null, reportId));
        assertEquals(bundle.getString("sdp.dashboard.customwidget.maximumwidget.configured.error"), full.getMessage());
        SignIn.signIn("administrator");
        Long own = add("helpdesk", null, reportId);
        // A public add is expected to remove other users' private widgets on the same report, here
        // the technician's, but to keep the administrator's own.
        add("helpdesk", "Public", reportId);
        assertEquals(Map.of(), util.getWidgetConfigurations(techniciansWidget));
        assertEquals(own, util.getWidgetConfigurations(own).get("WIDGETID"));
        // Once a public widget exists for the report, any further add for it is refused, even on
        // another tab.
        Exception taken = assertThrows(Exception.class, () -> add("assets", null, reportId));
        assertEquals(bundle.getString("sdp.dashboard.customwidget.publicwidget.available.error"), taken.getMessage());
    }

    @Test
    void listsOwnThenOthersPublicWidgetsThatTheUserMayOpenUpToTheTabMaximum() throws Exception {
        SignIn.signIn("administrator");
        Long closed = report(1, false, 1L), shown = report(3, true, null), cut = report(4, true, null);
        SignIn.signIn("technician");
        Long open = report(3, true, null);
        List<String> expected = new ArrayList<>();
        for (int i = 0; i < 3; i++) {
            expected.add(add("mspexecutive", null, open).toString());
        }
        SignIn.signIn("administrator");
        // closed is not public, so the technician may not open it and it must be missing from the
        // list. cut is expected to be left out as well, leaving four entries: the three own
        // private widgets first, then shown.
        add("mspexecutive", "public", closed);
        expected.add(add("mspexecutive", "public", shown).toString());
        add("mspexecutive", "public", cut);
        SignIn.signIn("technician");
        ArrayList plain = util.getWidgetsForMSP_Executive();
        assertEquals(expected, ids(plain, "widgetId"));
        assertEquals(List.of("private", "private", "private", "public"), ids(plain, "widgetType"));
        assertEquals("/GenerateReportWidget.do?widget_id=" + expected.get(3) + "&report_id=" + shown, ((Map<?, ?>) plain.get(3)).get("url"));
        ArrayList json = util.getWidgetsForMSP_Executive(true);
        // The JSON form uses the lowercase key "widgetid" and string values. showdelete is "false"
        // for another user's public widget.
        assertEquals(expected, ids(json, "widgetid"));
        JSONObject last = (JSONObject) json.get(3);
        assertEquals(List.of("true", "w" + shown + "mspexecutive", "false", "Matrix"), List.of(last.get("isgraph"), last.get("widget_displayname"), last.get("showdelete"), last.get("reporttype")));
    }

    @Test
    void updatesOwnOrAsAdministratorPublicWidgetsOnly() throws Exception {
        SignIn.signIn("technician");
        Long reportId = report(3, true, null), other = report(3, true, null);
        Long widgetId = add("helpdesk", null, reportId);
        SignIn.signIn("administrator");
        Long adminsOnReport = add("helpdesk", null, reportId), adminsPrivate = add("helpdesk", null, other);
        SignIn.signIn("technician");
        // Turning the widget public is expected to delete the administrator's private widget on
        // the same report, while adminsPrivate, on another report, stays and remains closed to the
        // technician.
        util.updateWidgetSettings(request("widget_id", widgetId, "widgetName", "renamed", "widgetDesc", "new", "dashboardTab", "assets", "ispublic", "public"));
        Map<?, ?> config = util.getWidgetConfigurations(widgetId);
        assertEquals(List.of("renamed", "new", "assets", true, "Tina Technician"),
                List.of(config.get("WIDGETNAME"), config.get("DESCRIPTION"), config.get("TABNAME"), config.get("ISPUBLIC"), config.get("LASTUPDATEDBY")));
        assertEquals(Map.of(), util.getWidgetConfigurations(adminsOnReport));
        assertThrows(Exception.class, () -> util.updateWidgetSettings(request("widget_id", adminsPrivate, "widgetName", "mine")));
        SignIn.signIn("administrator");
        // The administrator may change the technician's widget only because it is now public.
        util.updateWidgetSettings(request("widget_id", widgetId, "widgetName", "by admin", "ispublic", "public"));
        assertEquals("by admin", util.getWidgetConfigurations(widgetId).get("WIDGETNAME"));
    }

    @Test
    void deletesOwnOrAsAdministratorPublicWidgetsByMatchingPair() throws Exception {
        SignIn.signIn("technician");
        Long publicReport = report(3, true, null), privateReport = report(3, true, null);
        Long publicWidget = add("helpdesk", "public", publicReport), privateWidget = add("helpdesk", null, privateReport);
        SignIn.signIn("administrator");
        // The administrator may not delete another user's private widget, only public ones.
        assertThrows(Exception.class, () -> util.deleteWidget(privateWidget, privateReport));
        util.deleteWidget(publicWidget, publicReport);
        assertEquals(Map.of(), util.getWidgetConfigurations(publicWidget));
        SignIn.signIn("technician");
        // The widget and report ids must match as a pair: the technician's own widget with a wrong
        // report id is refused.
        assertThrows(Exception.class, () -> util.deleteWidget(privateWidget, publicReport));
        util.deleteWidget(privateWidget, privateReport);
        assertFalse(util.isValidCustomReportWidget(privateWidget, privateReport));
    }

    @Test
    void buttonsFollowTheLicenceTheRolesAndTheReport() throws Exception {
        SignIn.signIn("administrator");
        Long chart = report(1, true, 1L), noChart = report(1, true, null), matrix = report(4, false, null);
        // With user type "F" from tidy, customization is off and the add button hidden.
        assertFalse(util.isDashboardCustomizationEnabled());
        assertFalse(util.canShowAddButton(matrix));
        assertTrue(util.isPublicReport(chart));
        assertFalse(util.isPublicReport(matrix));
        TestLicence.setUserType("R");
        assertTrue(util.isDashboardCustomizationEnabled());
        // Under "R", add is shown for the chart report with a CHART_ID and for the matrix, but not
        // for the chart without one; edit stays hidden until a widget exists.
        assertEquals(List.of(true, false, true, false), List.of(util.canShowAddButton(chart), util.canShowAddButton(noChart), util.canShowAddButton(matrix), util.canShowEditButton(matrix)));
        add("helpdesk", null, matrix);
        assertFalse(util.canShowAddButton(matrix));
        assertTrue(util.canShowEditButton(matrix));
        // One fewer free helpdesk slot than the "9 of 10" the tabs test expects before any widget
        // is added.
        assertEquals("Helpdesk [8 of 10 available]", util.getTabsForDashBoard().get("helpdesk"));
        SignIn.signIn("technician");
        assertFalse(util.canShowAddButton(chart));
    }

    @Test
    void listsTheTabsWithFreeSlotsForRolesModulesAndEdition() throws Exception {
        SignIn.signIn("administrator");
        LinkedHashMap tabs = util.getTabsForDashBoard();
        // Without an edition property only the four base tabs are listed, in this order.
        assertEquals(List.of("helpdesk", "problemandchange", "assets", "projects"), new ArrayList<>(tabs.keySet()));
        assertEquals(List.of("Helpdesk [9 of 10 available]", "Problems and Changes [16 of 16 available]", "Assets [16 of 16 available]", "Projects [11 of 11 available]"),
                new ArrayList<>(tabs.values()));
        System.setProperty("product.edition", "MSP");
        assertEquals("Executive Dashboard [ 4 of 4 available ]", util.getTabsForDashBoard().get("mspexecutive"));
        // SCP adds the customer tab and drops allbu and mspexecutive; the property is cleared in
        // tidy.
        System.setProperty("product.edition", "SCP");
        tabs = util.getTabsForDashBoard();
        assertEquals("Customer Widgets [ 10 of 10 available ]", tabs.get("customer"));
        assertFalse(tabs.containsKey("allbu") || tabs.containsKey("mspexecutive"));
        SignIn.signIn("requester");
        tabs = util.getTabsForDashBoard();
        assertFalse(tabs.containsKey("helpdesk") || tabs.containsKey("projects") || tabs.containsKey("customer"));
    }

    @Test
    void customWidgetDetailsFollowTheViewRoles() throws Exception {
        SignIn.signIn("administrator");
        Long r1 = report(3, true, null), r2 = report(3, true, null);
        Long helpdesk = add("helpdesk", "public", r1), assets = add("assets", "public", r2);
        SignIn.signIn("requester");
        // A requester without extra roles gets no criteria and an empty list.
        assertNull(util.getCustomWidgetCriteria());
        assertEquals(List.of(), util.getAllCustomWidgetDetailsForUser());
        DataObject grant = ResourcesUtil.getInstance().constructDataObject();
        // Granting this role to account 3 is expected to reveal only the helpdesk widget; the
        // grant is not tracked, so finally removes it even when the assertion fails.
        Row row = new Row("AaaAuthorizedRole");
        row.set("ACCOUNT_ID", 3L);
        row.set("ROLE_ID", 4L);
        grant.addRow(row);
        ResourcesUtil.getInstance().add(grant);
        try {
            assertEquals(List.of(Map.of("name", "w" + r1 + "helpdesk", "widgetid", helpdesk, "reportid", r1, "dashboard_tab_id", 1)), util.getAllCustomWidgetDetailsForUser());
        } finally {
            ResourcesUtil.getInstance().delete(new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), 3L, QueryConstants.EQUAL).and(Column.getColumn("AaaAuthorizedRole", "ROLE_ID"), 4L, QueryConstants.EQUAL));
        }
        SignIn.signIn("technician");
        // The technician sees both public widgets, in creation order.
        assertEquals(List.of(helpdesk.toString(), assets.toString()), ids(util.getAllCustomWidgetDetailsForUser(), "widgetid"));
        assertTrue(util.isValidCustomReportWidget(helpdesk, r1));
        assertFalse(util.isValidCustomReportWidget(helpdesk, r2));
    }
}
