package com.calvodex.servicedesk.setup.util;

import com.adventnet.ds.query.Criteria;
import com.adventnet.persistence.Row;
import com.adventnet.servicedesk.utils.DataAccessUtil;

import java.util.HashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Settings of the application's outgoing HTTP and mail connections.
 */
public class HttpClientUtil {

    private static final Logger LOGGER = Logger.getLogger(HttpClientUtil.class.getName());

    /**
     * The proxy server of the ProxySettings table: proxyHost, proxyPort, proxyUsername and
     * proxyPassword, "" where unset; null when the settings cannot be read.
     */
    public static HashMap<String, String> fetchProxyDetails() {
        try {
            Row row = DataAccessUtil.getInstance().get("ProxySettings", (Criteria) null).getFirstRow("ProxySettings");
            HashMap<String, String> details = new HashMap<>();
            String[][] names = {{"proxyHost", "HOST"}, {"proxyPort", "PORT"}, {"proxyUsername", "USERNAME"}, {"proxyPassword", "PASSWORD"}};
            for (String[] name : names) {
                String value = row == null ? null : row.getString(name[1]);
                details.put(name[0], value == null ? "" : value);
            }
            return details;
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Cannot read the proxy settings", e);
            return null;
        }
    }
}
