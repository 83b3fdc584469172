package com.calvodex.servicedesk.mailutils;

/**
 * A mail that could not be sent or read, for a reason told in its message.
 */
public class MailException extends Exception {

    public MailException(String message) {
        super(message);
    }
}
