package com.calvodex.servicedesk.v3api.utils;

import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;

/**
 * Inline images: where they are stored, and whether a file is one. Listens to the web
 * application's start (web.xml) to set SYS_ROOT_DIR to its root directory, so that the files
 * stored under SYS_ROOT_DIR + "inline/..." are served at /inline/....
 */
public class InlineImageUtil implements ServletContextListener {

    /** The web application's root directory, ending in a separator; set at its start. */
    public static String SYS_ROOT_DIR;

    @Override
    public void contextInitialized(ServletContextEvent event) {
        SYS_ROOT_DIR = new File(event.getServletContext().getRealPath("/")).getAbsolutePath() + File.separator;
    }

    // Jetty 9.4 runs Servlet 3.1, whose listener has no default methods.
    @Override
    public void contextDestroyed(ServletContextEvent event) {
    }

    /** Whether the file holds an image that ImageIO can read. */
    public static boolean isValidImage(File file) {
        try {
            return file != null && ImageIO.read(file) != null;
        } catch (IOException e) {
            return false;
        }
    }
}
