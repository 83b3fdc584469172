package com.calvodex.servicedesk.security;

/**
 * Makes names from requests safe to join to file paths.
 */
public class SecurityUtil {

    private static final SecurityUtil INSTANCE = new SecurityUtil();

    public static SecurityUtil getInstance() {
        return INSTANCE;
    }

    /** The name without "..", path separators and NUL, removed until none is left ("..././" gives ""). */
    public String removeDirectoryTraversalChars(String name) {
        String previous = null;
        while (name != null && !name.equals(previous)) {
            previous = name;
            name = name.replaceAll("\\.\\.|[/\\\\\\x00]", "");
        }
        return name;
    }
}
