package com.adventnet.servicedesk.util;

/**
 * What the dashboard asks of the parts that only service desk builds hold; the implementation is
 * loaded by name (com.adventnet.servicedesk.utils.AeSdpBridgeImpl).
 */
public interface AeSdpBridgeInterface {

    boolean isUserAllowedToViewProjectsTab() throws Exception;
}
