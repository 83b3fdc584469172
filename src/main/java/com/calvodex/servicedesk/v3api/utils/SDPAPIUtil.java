package com.calvodex.servicedesk.v3api.utils;

import com.adventnet.servicedesk.utils.SDResourceBundle;
import com.adventnet.servicedesk.utils.ServiceDeskUtil;

import java.util.Locale;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.http.HttpServletRequest;

/**
 * Helpers of the API: messages, the file I/O log and the client's address.
 */
public class SDPAPIUtil {

    private static final Logger LOGGER = Logger.getLogger(SDPAPIUtil.class.getName());

    /** The message of the key in the signed-in user's language (English when nobody is signed in). */
    public static String getI18NString(String key) throws Exception {
        Long userId = ServiceDeskUtil.getInstance().getUserId();
        return (userId == null ? new SDResourceBundle(Locale.ENGLISH) : new SDResourceBundle(userId)).getString(key);
    }

    /** Logs a file that a request wrote (isWrite) or read. */
    public static void logFileIO(String requestPath, String fileName, long size, String filePath, Long userId, String module, String clientIP, boolean isWrite) {
        LOGGER.log(Level.INFO, "File {0}: {1} ({2} bytes) at {3}, module {4}, user {5}, request {6} from {7}",
                new Object[] {isWrite ? "written" : "read", fileName, size, filePath, module, userId, requestPath, clientIP});
    }

    public static String getClientIP(HttpServletRequest request) {
        return request.getRemoteAddr();
    }
}
