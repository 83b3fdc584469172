package com.adventnet.servicedesk.utils;

import com.adventnet.authentication.SignIn;
import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.persistence.DataAccess;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.setup.util.CalendarScheduler;
import com.adventnet.servicedesk.util.CacheUtil;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.Properties;

/**
 * The product's edition and build, the signed-in user, and shared settings and logs.
 */
public class ServiceDeskUtil {

    private static final ServiceDeskUtil INSTANCE = new ServiceDeskUtil();
    private static final Properties PRODUCT = new Properties();

    static {
        try (InputStream in = ServiceDeskUtil.class.getResourceAsStream("/product.properties")) {
            PRODUCT.load(in);
        } catch (IOException e) {
            throw new ExceptionInInitializerError(e);
        }
    }

    public static ServiceDeskUtil getInstance() {
        return INSTANCE;
    }

    /** The edition from product.properties (SDP, MSP or SCP); the product.edition property overrides it. */
    private static String getEdition() {
        return System.getProperty("product.edition", PRODUCT.getProperty("edition", "SDP"));
    }

    public static boolean isMSPOrSCP() {
        return isMSPLicense() || isSCPLicense();
    }

    public static boolean isMSPLicense() {
        return "MSP".equalsIgnoreCase(getEdition());
    }

    public static boolean isSCPLicense() {
        return "SCP".equalsIgnoreCase(getEdition());
    }

    public boolean isServiceDeskBuild() {
        return "ServiceDesk".equalsIgnoreCase(PRODUCT.getProperty("build"));
    }

    public boolean isAssetBuild() {
        return "AssetExplorer".equalsIgnoreCase(PRODUCT.getProperty("build"));
    }

    public Long getUserId() {
        return SignIn.getUserId();
    }

    public String getLoginName() {
        return SignIn.getLoginName();
    }

    public String getUserName(Long userId) throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), userId, QueryConstants.EQUAL), "FIRST_NAME");
    }

    /** The signed-in user's type, "Technician" or "Requester". */
    public String getUserType() throws Exception {
        return (String) DBUtilities.getInstance().getResultObject("AaaUser", new Criteria(Column.getColumn("AaaUser", "USER_ID"), getUserId(), QueryConstants.EQUAL), "USER_TYPE");
    }

    /** Whether the signed-in user's account holds the role. */
    public boolean isUserContainsRole(String roleName) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AaaAuthorizedRole", "ACCOUNT_ID"), SignIn.getAccountId(), QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("AaaRole", "NAME"), roleName, QueryConstants.EQUAL));
        return DataAccessUtil.getInstance().get(Arrays.asList("AaaAuthorizedRole", "AaaRole"), criteria).containsTable("AaaRole");
    }

    public boolean isModuleEnabled(String moduleName) throws Exception {
        return Boolean.TRUE.equals(DBUtilities.getInstance().getResultObject("Modules", new Criteria(Column.getColumn("Modules", "MODULENAME"), moduleName, QueryConstants.EQUAL), "ISENABLED"));
    }

    /** Every GlobalConfig row, cached until the table is written. */
    public DataObject getGlobalConfigCache() throws Exception {
        DataObject globalConfig = (DataObject) CacheUtil.getFromCache("GLOBAL_CONFIG");
        if (globalConfig == null) {
            globalConfig = DataAccessUtil.getInstance().get("GlobalConfig", (Criteria) null);
            CacheUtil.addToCache("GLOBAL_CONFIG", globalConfig, Collections.singletonList("GlobalConfig"));
        }
        return globalConfig;
    }

    /** Whether the GlobalConfig value of the category and parameter is "true". */
    public boolean getGlobalConfigParamValueAsBooleanLiteral(String category, String parameter) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("GlobalConfig", "CATEGORY"), category, QueryConstants.EQUAL)
                .and(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), parameter, QueryConstants.EQUAL));
        return Boolean.parseBoolean(String.valueOf(getGlobalConfigCache().getValue("GlobalConfig", "PARAMVALUE", criteria)));
    }

    /** Read on every call, so that a change of the GlobalConfig row shows at once. */
    public boolean isGlobalFAFREnabled() throws Exception {
        return getGlobalConfigParamValueAsBooleanLiteral("FAFR", "GLOBAL_FAFR_ENABLED");
    }

    /** Writes a SystemLog row for the signed-in user. */
    public void populateSystemLog(String category, String subCategory, String description, String remarks, int severity, int operation) throws Exception {
        DataObject log = ResourcesUtil.getInstance().constructDataObject();
        Row row = new Row("SystemLog");
        row.set("CATEGORY", category);
        row.set("SUBCATEGORY", subCategory);
        row.set("DESCRIPTION", description);
        row.set("REMARKS", remarks);
        row.set("SEVERITY", severity);
        row.set("OPERATION", operation);
        row.set("USERID", getUserId());
        row.set("LOGTIME", System.currentTimeMillis());
        log.addRow(row);
        ResourcesUtil.getInstance().add(log);
    }

    /** The AdditionalMailProperties rows (PROPNAME, PROPVALUE) of the mail protocol. */
    public Iterator getAdditionalMailProperties(String protocol) throws Exception {
        Criteria criteria = new Criteria(Column.getColumn("AdditionalMailProperties", "PROTOCOL"), protocol, QueryConstants.EQUAL, false);
        return DataAccessUtil.getInstance().get("AdditionalMailProperties", criteria).getRows("AdditionalMailProperties");
    }

    /** The name of a persistence error code (DataAccessException.getErrorCode), or the number where it has none. */
    public String getAdventNetErrorString(int errorCode) throws Exception {
        return DataAccess.getErrorName(errorCode);
    }

    /** The message of a persistence error code, without its details. */
    public String getAdventNetErrorMsg(int errorCode) {
        return DataAccess.getErrorMessage(errorCode);
    }

    /** Enables the task inputs of the schedule, or schedules the template's task in the pool where it has none. */
    public static void enableTaskInputForSchedule(String scheduleName, String templateName, String poolName) throws Exception {
        if (CalendarScheduler.setTaskInputsEnabled(scheduleName, true) == 0) {
            DataObject taskInput = ResourcesUtil.getInstance().constructDataObject();
            taskInput.addRow(new Row("Task_Input"));
            CalendarScheduler.getScheduler().scheduleTask(scheduleName, templateName, taskInput, 2, 500, -1, poolName);
        }
    }
}
