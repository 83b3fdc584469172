package com.adventnet.servicedesk.task;

import com.adventnet.servicedesk.util.CacheUtil;
import com.adventnet.tools.prevalent.Wield;

import java.util.HashMap;

/**
 * The product licence's details.
 */
public class LicenseExpire {

    private static final LicenseExpire INSTANCE = new LicenseExpire();

    public static LicenseExpire getInstance() {
        return INSTANCE;
    }

    /**
     * Puts the licence's details in the PRODUCTLICENSE_INFO cache entry: its user type, and its
     * licence id, "" as no licence key is installed.
     */
    public HashMap<String, Object> getLicenseInfo() {
        HashMap<String, Object> info = new HashMap<>();
        info.put("USERTYPE", Wield.getInstance().getUserType());
        info.put("LICENSEID", "");
        CacheUtil.addToCache("PRODUCTLICENSE_INFO", info, null);
        return info;
    }
}
