package com.calvodex.servicedesk.mailutils;

/**
 * How a mail server account signs in: with a password or with an OAuth access token. The id is
 * the AUTHTYPEID of the mail server and port tables.
 */
public enum MailAuthType {
    BASIC(1L, "basic"),
    OAUTH(2L, "oauth");

    private final Long id;
    private final String value;

    MailAuthType(Long id, String value) {
        this.id = id;
        this.value = value;
    }

    /** The type of the id, or null for an unknown id. */
    public static MailAuthType fromId(Long id) {
        for (MailAuthType type : values()) {
            if (type.id.equals(id)) {
                return type;
            }
        }
        return null;
    }

    public static Long getId(MailAuthType type) {
        return type.id;
    }

    public static Long basicId() {
        return BASIC.id;
    }

    public static Long oauthId() {
        return OAUTH.id;
    }

    public String getValue() {
        return value;
    }
}
