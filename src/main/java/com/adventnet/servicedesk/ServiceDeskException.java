package com.adventnet.servicedesk;

/**
 * A failure of the application, with the exception that caused it.
 */
public class ServiceDeskException extends Exception {

    public ServiceDeskException(String message, Throwable cause) {
        super(message, cause);
    }
}
