package com.adventnet.servicedesk.utils;

import com.adventnet.servicedesk.util.AeSdpBridgeInterface;

/**
 * The service desk build's side of the bridge.
 */
public class AeSdpBridgeImpl implements AeSdpBridgeInterface {

    /** Projects are open to technicians, not to requesters. */
    public boolean isUserAllowedToViewProjectsTab() throws Exception {
        return "Technician".equals(ServiceDeskUtil.getInstance().getUserType());
    }
}
