package com.adventnet.servicedesk.kbase.util;

import com.calvodex.servicedesk.v3api.utils.SDPAPIUtil;

/**
 * Attachments: the messages of the upload errors that the security layer reports.
 */
public class AttachmentUtil {

    private static final AttachmentUtil INSTANCE = new AttachmentUtil();

    public static AttachmentUtil getInstance() {
        return INSTANCE;
    }

    /** The message of the error code (key sdp.attachment.error.<code>); the code itself where none can be read. */
    public String getErrorMessage(String errorCode) {
        try {
            return SDPAPIUtil.getI18NString("sdp.attachment.error." + errorCode);
        } catch (Exception e) {
            return errorCode;
        }
    }
}
