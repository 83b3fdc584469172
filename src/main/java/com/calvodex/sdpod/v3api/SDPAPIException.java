package com.calvodex.sdpod.v3api;

/**
 * An API error: the message key of the bundle and the API status code.
 */
public class SDPAPIException extends Exception {

    public final String key;
    public final int code;

    public SDPAPIException(String key, int code) {
        super(key + " (" + code + ")");
        this.key = key;
        this.code = code;
    }
}
