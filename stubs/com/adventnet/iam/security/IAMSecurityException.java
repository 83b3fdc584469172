/*
 * Stand-in for the request security framework's exception: an upload or parameter that broke a
 * security rule, named by an error code.
 */
package com.adventnet.iam.security;

public class IAMSecurityException extends Exception {

    private final String errorCode;

    public IAMSecurityException(String errorCode) {
        super(errorCode);
        this.errorCode = errorCode;
    }

    public String getErrorCode() {
        return errorCode;
    }
}
