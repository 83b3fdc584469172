/*
 * Manages mobile authentication keys kept in the MobileAuthKey table, one row per login and
 * device. addOrUpdateMobileAppKey issues a fresh key for a login and device pair.
 * getAndValidateMobileAuthKeyDo checks a key against the inactivity timeout from global config and
 * moves its LAST_ACCESSED_TIME forward. removeMobileAuthKey and removeActiveSessions delete keys
 * by key or by account, and isMobileAuthKeyCompatible compares the client version in the
 * User-Agent header against a minimum for each client type. Every member is static except
 * getLoginId.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.Join;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.SelectQuery;
import com.adventnet.ds.query.SelectQueryImpl;
import com.adventnet.ds.query.Table;
import com.adventnet.ds.query.UpdateQuery;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.persistence.WritableDataObject;
import com.adventnet.servicedesk.utils.DataAccessUtil;
import com.adventnet.servicedesk.utils.GlobalConfigUtil;
import com.adventnet.servicedesk.utils.ResourcesUtil;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

public class MobileAuthKeyUtil {

    private static Logger logger = Logger.getLogger(MobileAuthKeyUtil.class.getName());

    public static String generateMobileAuthKey() {
        // An uppercase random UUID, 36 characters with dashes.
        return UUID.randomUUID().toString().toUpperCase();
    }

    /**
     * Looks up the row for the login and device pair. A found row and its DataObject are reused;
     * otherwise an empty WritableDataObject and a new row are built. A new key is generated either
     * way, so signing in again on the same device replaces the old key. The result is re-read
     * through getMobileAuthKeyDo, so it carries the AaaLogin join.
     */
    public static DataObject addOrUpdateMobileAppKey(Long loginId, String deviceId) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MobileAuthKey"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        Criteria loginIdCriteria = new Criteria(Column.getColumn("MobileAuthKey", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
        Criteria deviceIdCriteria = new Criteria(Column.getColumn("MobileAuthKey", "DEVICE_UID"), deviceId, QueryConstants.EQUAL);
        selectQuery.setCriteria(loginIdCriteria.and(deviceIdCriteria));
        String mobileAuthKey = null;
        DataObject dataObject;
        Row row;
        try {
            dataObject = ResourcesUtil.getInstance().get(selectQuery);
            row = dataObject.getRow("MobileAuthKey");
            if (row != null){
                mobileAuthKey = row.getString("MOBILE_AUTH_KEY");
            }
        } catch (Exception e) {
            // Both lookup and write failures are printed and replaced by the same generic
            // exception, so callers can't tell them apart.
            e.printStackTrace();
            throw new Exception("Internal Error Occurred");
        }
        if(mobileAuthKey == null){
            dataObject = new WritableDataObject();
            row = new Row("MobileAuthKey");
            row.set("LOGIN_ID",loginId);
            row.set("DEVICE_UID",deviceId);
        }
        // Generated unconditionally, overwriting any key read above.
        mobileAuthKey = generateMobileAuthKey();
        row.set("MOBILE_AUTH_KEY",mobileAuthKey);
        row.set("LAST_ACCESSED_TIME", System.currentTimeMillis());
        try {
            // A new WritableDataObject is still empty because the row is not added until this
            // check, so it takes the add path; a fetched one already holds the row and is updated.
            if(dataObject.isEmpty()){
                dataObject.addRow(row);
                ResourcesUtil.getInstance().add(dataObject);
            }
            else {
                dataObject.updateRow(row);
                ResourcesUtil.getInstance().update(dataObject);
            }
        }catch (Exception e){
            e.printStackTrace();
            throw new Exception("Internal Error Occurred");
        }
        // Re-read by the new key so the caller gets the stored row together with its AaaLogin
        // data.
        return getMobileAuthKeyDo(mobileAuthKey);
    }

    
	/**
	 * Returns the LOGIN_ID owning the key, or null when no row matches or the lookup throws (the
	 * exception is only printed).
	 */
	public Long getLoginId(String mobileAuthKey) {
		SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MobileAuthKey"));
		Criteria authKeyCriteria=new Criteria(Column.getColumn("MobileAuthKey", "MOBILE_AUTH_KEY"), mobileAuthKey, QueryConstants.EQUAL);
		selectQuery.addSelectColumn(Column.getColumn(null, "*"));
		selectQuery.setCriteria(authKeyCriteria);
		try {
			DataObject dataObject = ResourcesUtil.getInstance().get(selectQuery);
			Row row = dataObject.getRow("MobileAuthKey");
			if(row==null) {
				return null;
			}
			return row.getLong("LOGIN_ID");
		} catch (Exception e) {
			e.printStackTrace();
		}
		return null;
	}

	/**
	 * The result can be empty when the key is unknown; callers check for that.
	 */
	public static DataObject getMobileAuthKeyDo(String mobileAuthKey) throws Exception {
        SelectQuery selectQuery = new SelectQueryImpl(Table.getTable("MobileAuthKey"));
        selectQuery.addSelectColumn(Column.getColumn(null, "*"));
        selectQuery.addJoin(new Join("MobileAuthKey","AaaLogin",new String[]{"LOGIN_ID"},new String[]{"LOGIN_ID"},2));
        Criteria criteria = new Criteria(Column.getColumn("MobileAuthKey", "MOBILE_AUTH_KEY"), mobileAuthKey, QueryConstants.EQUAL);
        selectQuery.setCriteria(criteria);
        return ResourcesUtil.getInstance().get(selectQuery);
    }

    /**
     * Failures are only printed, so validation still returns the session even if the touch was not
     * saved.
     */
    private static void updateLastAccessedTime(String mobileAuthKey) {
        UpdateQuery updateQuery = new UpdateQueryImpl("MobileAuthKey");
        Criteria authKeyCriteria = new Criteria(Column.getColumn("MobileAuthKey", "MOBILE_AUTH_KEY"), mobileAuthKey, QueryConstants.EQUAL);
        updateQuery.setCriteria(authKeyCriteria);
        updateQuery.setUpdateColumn("LAST_ACCESSED_TIME", System.currentTimeMillis());
        try {
            ResourcesUtil.getInstance().update(updateQuery);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Order is fetch, reject a missing key, enforce the timeout, touch, then fetch again so the
     * returned row holds the new time.
     */
    public static DataObject getAndValidateMobileAuthKeyDo(String mobileAuthKey) throws Exception {
        DataObject dataObject = getMobileAuthKeyDo(mobileAuthKey);
        if (dataObject == null || dataObject.isEmpty()) {
            throw new Exception("MobileAuthKey not found in database");
        }

        // The value is in minutes and -1 turns the timeout off; a value that is not a number makes
        // parseLong throw out of this method.
        long minutes = Long.parseLong(GlobalConfigUtil.getInstance().getGlobalConfigValue("MOBILE_APP_SESSION_TIMEOUT", "SECURITY_SETTINGS"));
        if (minutes == -1) {
            logger.log(Level.INFO, "MOBILE_APP_SESSION_TIMEOUT is set to -1 and hence session timeout is not considered.");
        } else {
            Long lastAccessedTime = dataObject.getRow("MobileAuthKey").getLong("LAST_ACCESSED_TIME");
            // With 30 minutes the limit is 1,800,000 ms. A key last used 31 minutes ago has
            // 1,860,000 ms elapsed, so it is deleted and rejected; exactly the limit still passes
            // because the test is strict.
            if ((System.currentTimeMillis() - lastAccessedTime) > TimeUnit.MINUTES.toMillis(minutes)){
                // A null device removes by key alone.
                removeMobileAuthKey(mobileAuthKey, null);
                logger.log(Level.INFO, "Mobile App Session Expired due to inactivity");
                throw new Exception("Mobile App Session Expired due to inactivity");
            }
        }
        updateLastAccessedTime(mobileAuthKey);
        return getMobileAuthKeyDo(mobileAuthKey); //refreshing to get updated LAST_ACCESSED_TIME
    }

    /**
     * A null deviceId matches on the key only; otherwise both must match. Returns false when
     * nothing matches and true after the delete.
     */
    public static boolean removeMobileAuthKey(String mobileAuthKey, String deviceId) throws Exception {
        Criteria authKeyCriteria = new Criteria(Column.getColumn("MobileAuthKey", "MOBILE_AUTH_KEY"), mobileAuthKey, QueryConstants.EQUAL);
        Criteria deviceIdCriteria = new Criteria(Column.getColumn("MobileAuthKey", "DEVICE_UID"), deviceId, QueryConstants.EQUAL);
        Criteria finalCriteria = deviceId != null ? authKeyCriteria.and(deviceIdCriteria) : authKeyCriteria;
        DataObject dataObject = ResourcesUtil.getInstance().get("MobileAuthKey", finalCriteria);
        if(dataObject.getRow("MobileAuthKey") == null){
            return false;
        } else {
            try{
                ResourcesUtil.getInstance().delete(finalCriteria);
                return true;

            } catch (Exception e) {
                e.printStackTrace();
                throw e;
            }
        }
    }

    public static boolean isMobileAuthKeyCompatible(HttpServletRequest req) {
        try
        {
            // A missing header gives null, the contains call throws, and the catch returns false.
            String userAgent = req.getHeader("user-agent");
            String currentVersionStr;
            String targetVersionStr;

            // Android clients carry the version after the last '/', so "App SDP/5.6.0" gives
            // "5.6.0". Others take it from between the first '/' and the first space, so
            // "SDP/5.5.3 (x)" gives "5.5.3"; with no space the substring throws and the result is
            // false.
            if (userAgent.contains("Android")) {
                currentVersionStr = userAgent.substring(userAgent.lastIndexOf('/') + 1);

                if (userAgent.contains("SDP")) {
                    targetVersionStr = "5.4.5";
                    // An MSP license lowers the SDP minimum to 5.0.0.
                    if(ServiceDeskUtil.getInstance().isMSPLicense()) {
                        targetVersionStr = "5.0.0";
                    }
                } else if (userAgent.contains("SupportCenter")) {
                    targetVersionStr = "1.3";
                } else {
                    targetVersionStr = "2.3";
                }
            } else {
                currentVersionStr = userAgent.substring(userAgent.indexOf('/') + 1, userAgent.indexOf(' '));

                if (userAgent.contains("SDP")) {
                    targetVersionStr = "5.5.3";
                    if(ServiceDeskUtil.getInstance().isMSPLicense()) {
                        targetVersionStr = "5.0.0";
                    }
                } else if (userAgent.contains("SCP")) {
                    targetVersionStr = "1.2";
                } else {
                    targetVersionStr = "2.0.1";
                }
            }

            String[] currentVersion = currentVersionStr.split("\\.");
            String[] targetVersion = targetVersionStr.split("\\.");

            // Parts are compared as numbers, and a missing part counts as 0. "5.10" against
            // "5.4.5" passes at the second part (10 > 4). "5.4" against "5.4.5" fails at the third
            // part (0 < 5). Equal versions pass, and a non-numeric part throws and yields false.
            int length = Math.max(currentVersion.length, targetVersion.length);
            for (int i = 0; i < length; i++) {
                int currentPart = (i < currentVersion.length) ? Integer.parseInt(currentVersion[i]) : 0;
                int targetPart = (i < targetVersion.length) ? Integer.parseInt(targetVersion[i]) : 0;

                if (currentPart > targetPart) {
                    return true;
                }
                if (currentPart < targetPart) {
                    return false;
                }
            }
            return true;
        }
        catch (Exception ignored) {}
        return false;
    }

    /**
     * Finds the account's LOGIN_ID and deletes every MobileAuthKey row for that login, across all
     * devices. Errors are only printed.
     */
    public static void removeActiveSessions(long accountId)
    {
        try
        {
            DataObject dataObject = DataAccessUtil.getInstance().get("AaaAccount", new Criteria(Column.getColumn("AaaAccount", "ACCOUNT_ID"), accountId, QueryConstants.EQUAL));
            // False when no account row matched, which is logged before returning without deleting
            // anything.
            if (!dataObject.containsTable("AaaAccount"))
            {
                logger.log(Level.SEVERE, "Account DO empty for accountId " + accountId);
                return;
            }
            Long loginId = dataObject.getRow("AaaAccount").getLong("LOGIN_ID");
            Criteria criteria = new Criteria(Column.getColumn("MobileAuthKey", "LOGIN_ID"), loginId, QueryConstants.EQUAL);
            ResourcesUtil.getInstance().delete(criteria);
        }
        catch (Exception e)
        {
            e.printStackTrace();
        }
    }
}
