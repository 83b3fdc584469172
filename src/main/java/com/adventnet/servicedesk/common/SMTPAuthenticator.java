package com.adventnet.servicedesk.common;

import javax.mail.Authenticator;
import javax.mail.PasswordAuthentication;

/**
 * Signs in to an SMTP server with a login name and a password (or an OAuth access token).
 */
public class SMTPAuthenticator extends Authenticator {

    private final String userName;
    private final String password;

    public SMTPAuthenticator(String userName, String password) {
        this.userName = userName;
        this.password = password;
    }

    @Override
    protected PasswordAuthentication getPasswordAuthentication() {
        return new PasswordAuthentication(userName, password);
    }
}
