package com.adventnet.servicedesk.utils;

import java.text.MessageFormat;
import java.util.Locale;
import java.util.ResourceBundle;

import javax.servlet.http.HttpServletRequest;

/**
 * The application's messages (ApplicationResources.properties) in the language of a request, a
 * user or a locale.
 */
public class SDResourceBundle {

    private final ResourceBundle bundle;
    private final Locale locale;

    public SDResourceBundle(Locale locale) {
        this.locale = locale == null ? Locale.ENGLISH : locale;
        this.bundle = ResourceBundle.getBundle("ApplicationResources", this.locale);
    }

    /** In the signed-in user's language where one is signed in, else the request's. */
    public SDResourceBundle(HttpServletRequest request) throws Exception {
        this(ServiceDeskUtil.getInstance().getUserId() != null ? ResourcesUtil.getInstance().getLocale(ServiceDeskUtil.getInstance().getUserId()) : request.getLocale());
    }

    public SDResourceBundle(Long userId) throws Exception {
        this(ResourcesUtil.getInstance().getLocale(userId));
    }

    public String getString(String key) {
        return bundle.getString(key);
    }

    /** The message with {0}, {1}, ... replaced by the arguments. */
    public String getString(String key, Object[] args) {
        return new MessageFormat(bundle.getString(key), locale).format(args);
    }
}
