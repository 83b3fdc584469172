package com.calvodex.servicedesk.mailutils;

/**
 * A mail to be sent by the application.
 */
public class OutgoingMail {

    public String toAddress;
    public String ccAddress;
    public String title;
    public String module;
    public boolean systemNotification;
}
