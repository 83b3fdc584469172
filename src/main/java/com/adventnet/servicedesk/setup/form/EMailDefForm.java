/*
 * Carries the e-mail settings that the admin page posts, as plain text fields with getters and
 * setters. Nothing is parsed, checked or defaulted here, and each field stays null until its
 * setter is called.
 */
package com.adventnet.servicedesk.setup.form;

/**
 * The e-mail settings form: the values that the admin page posts, as text.
 */
public class EMailDefForm {

    /**
     * Kept as text, not as a number, so a blank or non-numeric value is stored as posted; the code
     * that reads it must parse it and handle a failure.
     */
    private String fetchInterval;
    /**
     * This and the other on/off settings are strings, not booleans, so their setters accept any
     * text, including null.
     */
    private String disableNewRequest;
    private String enableDebug;
    /**
     * One string as posted; the form does not split it into separate entries.
     */
    private String exceptionList;
    private String errorFolderOption;
    private String incomingMailOption;
    /**
     * Any value is accepted; the form does not check it against a set of allowed types.
     */
    private String incAuthType;
    private String incomingEmailType;
    private String incJavaOauthProto;
    private String errorFolderName;
    private String stopMailFetching;
    /**
     * Text, like the fetch interval: no range or sign is enforced, so a negative or empty value is
     * stored unchanged.
     */
    private String errorFolderThreshold;
    private String errorNotification;

    /**
     * Returns exactly what was last set, or null before any set.
     */
    public String getFetchInterval() {
        return fetchInterval;
    }

    /**
     * The value is stored as it is, with no trimming or validation, and it overwrites the previous
     * one.
     */
    public void setFetchInterval(String fetchInterval) {
        this.fetchInterval = fetchInterval;
    }

    public String getDisableNewRequest() {
        return disableNewRequest;
    }

    public void setDisableNewRequest(String disableNewRequest) {
        this.disableNewRequest = disableNewRequest;
    }

    public String getEnableDebug() {
        return enableDebug;
    }

    public void setEnableDebug(String enableDebug) {
        this.enableDebug = enableDebug;
    }

    public String getExceptionList() {
        return exceptionList;
    }

    public void setExceptionList(String exceptionList) {
        this.exceptionList = exceptionList;
    }

    public String getErrorFolderOption() {
        return errorFolderOption;
    }

    public void setErrorFolderOption(String errorFolderOption) {
        this.errorFolderOption = errorFolderOption;
    }

    public String getIncomingMailOption() {
        return incomingMailOption;
    }

    public void setIncomingMailOption(String incomingMailOption) {
        this.incomingMailOption = incomingMailOption;
    }

    public String getIncAuthType() {
        return incAuthType;
    }

    public void setIncAuthType(String incAuthType) {
        this.incAuthType = incAuthType;
    }

    public String getIncomingEmailType() {
        return incomingEmailType;
    }

    public void setIncomingEmailType(String incomingEmailType) {
        this.incomingEmailType = incomingEmailType;
    }

    public String getIncJavaOauthProto() {
        return incJavaOauthProto;
    }

    public void setIncJavaOauthProto(String incJavaOauthProto) {
        this.incJavaOauthProto = incJavaOauthProto;
    }

    public String getErrorFolderName() {
        return errorFolderName;
    }

    public void setErrorFolderName(String errorFolderName) {
        this.errorFolderName = errorFolderName;
    }

    public String getStopMailFetching() {
        return stopMailFetching;
    }

    public void setStopMailFetching(String stopMailFetching) {
        this.stopMailFetching = stopMailFetching;
    }

    public String getErrorFolderThreshold() {
        return errorFolderThreshold;
    }

    public void setErrorFolderThreshold(String errorFolderThreshold) {
        this.errorFolderThreshold = errorFolderThreshold;
    }

    public String getErrorNotification() {
        return errorNotification;
    }

    public void setErrorNotification(String errorNotification) {
        this.errorNotification = errorNotification;
    }
}
