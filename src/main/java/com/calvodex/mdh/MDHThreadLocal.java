package com.calvodex.mdh;

/**
 * The helpdesk that the current thread works for. The web filter sets it for each request;
 * examples and tests set it themselves.
 */
public class MDHThreadLocal {

    private static final ThreadLocal<Long> HELPDESK = new ThreadLocal<>();

    public static Long getHelpdesk() {
        return HELPDESK.get();
    }

    public static void setHelpdesk(Long helpdeskId) {
        HELPDESK.set(helpdeskId);
    }

    public static void clear() {
        HELPDESK.remove();
    }
}
