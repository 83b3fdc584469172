/*
 * Stand-in for the request security framework's utilities: the request's path within the web
 * application.
 */
package com.adventnet.iam.security;

import javax.servlet.http.HttpServletRequest;

public final class SecurityUtil {

    private SecurityUtil() {
    }

    public static String getRequestPath(HttpServletRequest request) {
        return request.getRequestURI().substring(request.getContextPath().length());
    }
}
