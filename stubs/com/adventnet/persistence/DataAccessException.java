/*
 * Stand-in for the persistence framework's DataAccessException: a failed read or write, with the
 * database's error code.
 */
package com.adventnet.persistence;

public class DataAccessException extends Exception {
    private final int errorCode;

    public DataAccessException(String message, int errorCode, Throwable cause) {
        super(message, cause);
        this.errorCode = errorCode;
    }

    public int getErrorCode() {
        return errorCode;
    }
}
