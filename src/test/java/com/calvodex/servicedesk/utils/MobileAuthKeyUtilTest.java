/*
 * Exercises MobileAuthKeyUtil against the seeded database. It covers issuing and re-issuing keys
 * per login and device, validating them against the MOBILE_APP_SESSION_TIMEOUT idle limit,
 * removing them, and judging whether an app's user-agent meets its minimum version. Helpers write
 * directly to the MobileAuthKey and GlobalConfig tables to backdate a key's last access or change
 * the timeout. tearDown restores the 30-minute timeout and clears product.edition, so expiry and
 * edition settings do not leak between tests.
 */
package com.calvodex.servicedesk.utils;

import com.adventnet.ds.query.Column;
import com.adventnet.ds.query.Criteria;
import com.adventnet.ds.query.QueryConstants;
import com.adventnet.ds.query.UpdateQueryImpl;
import com.adventnet.persistence.DataObject;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.ResourcesUtil;

import java.util.concurrent.TimeUnit;

import javax.servlet.http.HttpServletRequest;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.mockito.Mockito.mock;
import static org.mockito.Mockito.when;

class MobileAuthKeyUtilTest {

    /**
     * Login 2, whose AaaLogin NAME is technician per the first test; every key outside the
     * requester cases is issued for it.
     */
    private static final long TECHNICIAN_LOGIN = 2L;

    @AfterEach
    void tearDown() throws Exception {
        System.clearProperty("product.edition");
        // 30 minutes is the limit the expiry test assumes: 10 idle minutes stay valid, 31 expire.
        setTimeout("30");
    }

    /**
     * Looks the key up without validating it; a null row means the key is gone.
     */
    private static Row keyRow(String key) throws Exception {
        return MobileAuthKeyUtil.getMobileAuthKeyDo(key).getRow("MobileAuthKey");
    }

    private static String issue(String deviceId) throws Exception {
        return MobileAuthKeyUtil.addOrUpdateMobileAppKey(TECHNICIAN_LOGIN, deviceId).getRow("MobileAuthKey").getString("MOBILE_AUTH_KEY");
    }

    private static void setTimeout(String minutes) throws Exception {
        UpdateQueryImpl update = new UpdateQueryImpl("GlobalConfig");
        update.setCriteria(new Criteria(Column.getColumn("GlobalConfig", "PARAMETER"), "MOBILE_APP_SESSION_TIMEOUT", QueryConstants.EQUAL));
        update.setUpdateColumn("PARAMVALUE", minutes);
        ResourcesUtil.getInstance().update(update);
    }

    /**
     * Backdates LAST_ACCESSED_TIME to now minus the given minutes, so expiry can be tested without
     * waiting. For example, 31 gives a stamp 1,860,000 ms in the past.
     */
    private static void idleFor(String key, long minutes) throws Exception {
        UpdateQueryImpl update = new UpdateQueryImpl("MobileAuthKey");
        update.setCriteria(new Criteria(Column.getColumn("MobileAuthKey", "MOBILE_AUTH_KEY"), key, QueryConstants.EQUAL));
        update.setUpdateColumn("LAST_ACCESSED_TIME", System.currentTimeMillis() - TimeUnit.MINUTES.toMillis(minutes));
        ResourcesUtil.getInstance().update(update);
    }

    @Test
    void issuesOneRowPerLoginAndDeviceAndReplacesItsKey() throws Exception {
        DataObject first = MobileAuthKeyUtil.addOrUpdateMobileAppKey(TECHNICIAN_LOGIN, "issue-device");
        assertTrue(first.containsTable("AaaLogin"));
        assertEquals("technician", first.getRow("AaaLogin").get("NAME"));
        String oldKey = first.getRow("MobileAuthKey").getString("MOBILE_AUTH_KEY");
        // getLoginId maps a live key back to login 2.
        assertEquals(TECHNICIAN_LOGIN, new MobileAuthKeyUtil().getLoginId(oldKey));

        // Re-issuing for the same login and device replaces the key on the same row (same ID), and
        // the old key stops resolving. Another device gets its own row.
        String newKey = issue("issue-device");
        assertNotEquals(oldKey, newKey);
        assertEquals(first.getRow("MobileAuthKey").get("ID"), keyRow(newKey).get("ID"));
        assertNull(new MobileAuthKeyUtil().getLoginId(oldKey));
        assertTrue(MobileAuthKeyUtil.getMobileAuthKeyDo(oldKey).isEmpty());
        assertNotEquals(keyRow(newKey).get("ID"), keyRow(issue("other-device")).get("ID"));
    }

    @Test
    void validationSlidesTheIdleWindowAndRefusesExpiredOrUnknownKeys() throws Exception {
        String key = issue("validate-device");
        idleFor(key, 10);
        long before = keyRow(key).getLong("LAST_ACCESSED_TIME");
        // Validating a live key refreshes LAST_ACCESSED_TIME, so each use restarts the idle
        // window.
        DataObject validated = MobileAuthKeyUtil.getAndValidateMobileAuthKeyDo(key);
        assertTrue(validated.getRow("MobileAuthKey").getLong("LAST_ACCESSED_TIME") > before);

        // 31 minutes exceeds the 30-minute timeout, so validation throws and deletes the row.
        idleFor(key, 31);
        Exception expired = assertThrows(Exception.class, () -> MobileAuthKeyUtil.getAndValidateMobileAuthKeyDo(key));
        assertEquals("Mobile App Session Expired due to inactivity", expired.getMessage());
        assertNull(keyRow(key));

        assertThrows(Exception.class, () -> MobileAuthKeyUtil.getAndValidateMobileAuthKeyDo("NO-SUCH-KEY"));
    }

    @Test
    void timeoutOfMinusOneTurnsExpiryOff() throws Exception {
        String key = issue("no-expiry-device");
        // 60*24*365 = 525,600 minutes, a year idle, still passes once the timeout is -1.
        idleFor(key, 60 * 24 * 365);
        setTimeout("-1");
        assertNotNull(MobileAuthKeyUtil.getAndValidateMobileAuthKeyDo(key).getRow("MobileAuthKey"));
    }

    @Test
    void removesKeysByKeyAndDeviceAndAllSessionsOfAnAccount() throws Exception {
        String key = issue("remove-device");
        // With a device id, removal happens only when the device matches the key's. With null, the
        // key alone decides, and a key already removed gives false.
        assertFalse(MobileAuthKeyUtil.removeMobileAuthKey(key, "another-device"));
        assertNotNull(keyRow(key));
        assertTrue(MobileAuthKeyUtil.removeMobileAuthKey(key, "remove-device"));
        assertNull(keyRow(key));
        assertFalse(MobileAuthKeyUtil.removeMobileAuthKey(key, null));
        String withoutDevice = issue("remove-device");
        assertTrue(MobileAuthKeyUtil.removeMobileAuthKey(withoutDevice, null));

        // Two keys are issued for id 3 on different devices. removeActiveSessions removes nothing
        // for an unknown id, and for 3 it removes both while leaving login 2's key.
        String a = MobileAuthKeyUtil.addOrUpdateMobileAppKey(3L, "requester-a").getRow("MobileAuthKey").getString("MOBILE_AUTH_KEY");
        String b = MobileAuthKeyUtil.addOrUpdateMobileAppKey(3L, "requester-b").getRow("MobileAuthKey").getString("MOBILE_AUTH_KEY");
        String kept = issue("kept-device");
        MobileAuthKeyUtil.removeActiveSessions(987654L);
        assertNotNull(keyRow(a));
        MobileAuthKeyUtil.removeActiveSessions(3L);
        assertNull(keyRow(a));
        assertNull(keyRow(b));
        assertNotNull(keyRow(kept));
    }

    private static boolean compatible(String userAgent) {
        // Only the user-agent header is stubbed; the compatibility check reads nothing else from
        // the request.
        HttpServletRequest request = mock(HttpServletRequest.class);
        when(request.getHeader("user-agent")).thenReturn(userAgent);
        return MobileAuthKeyUtil.isMobileAuthKeyCompatible(request);
    }

    @Test
    void comparesTheAppVersionWithTheMinimumOfItsPlatformAndApp() {
        // Android agents take the form "App Android/version" and iOS agents "App/version (...)".
        // Each pair brackets the minimum for its app and platform. For example, SDP on Android
        // accepts 5.4.5 but refuses 5.4, while SDP on iOS needs 5.5.3.
        assertTrue(compatible("SDP Android/5.4.5"));
        assertFalse(compatible("SDP Android/5.4"));
        assertTrue(compatible("SupportCenter Android/1.3"));
        assertFalse(compatible("SupportCenter Android/1.2.9"));
        assertTrue(compatible("Helpdesk Android/2.3.1"));
        assertFalse(compatible("Helpdesk Android/2.2"));
        assertTrue(compatible("SDP/5.5.3 (iPhone; iOS 17)"));
        assertFalse(compatible("SDP/5.5.2 (iPhone; iOS 17)"));
        assertTrue(compatible("SCP/1.2 (iPhone)"));
        assertFalse(compatible("SCP/1.1.9 (iPhone)"));
        assertTrue(compatible("Helpdesk/2.0.1 (iPhone)"));
        assertFalse(compatible("Helpdesk/2.0 (iPhone)"));
    }

    @Test
    void anMspLicenseLowersTheSdpMinimum() {
        // Under MSP, SDP 5.0.0 passes on both platforms, below the default minimums of the earlier
        // test, while 4.9 still fails.
        System.setProperty("product.edition", "MSP");
        assertTrue(compatible("SDP Android/5.0.0"));
        assertTrue(compatible("SDP/5.0.0 (iPhone)"));
        assertFalse(compatible("SDP/4.9 (iPhone)"));
    }

    @Test
    void aMissingOrMalformedUserAgentIsNotCompatible() {
        // A missing header, a non-numeric version part and an iOS-style agent without its
        // parenthesised platform all yield false rather than throwing.
        assertFalse(compatible(null));
        assertFalse(compatible("SDP Android/5.x"));
        assertFalse(compatible("SDP/5.5.3"));
    }
}
