/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.util;

public final class GeneralUtil {
    private GeneralUtil() {
    }

    /** The wiki's version, as set by the setting wiki.version. */
    public static String getVersionNumber() {
        // The version comes from the system property wiki.version, defaulting to "1.0", while
        // Confluence reports the version of the running wiki.
        return System.getProperty("wiki.version", "1.0");
    }
}
