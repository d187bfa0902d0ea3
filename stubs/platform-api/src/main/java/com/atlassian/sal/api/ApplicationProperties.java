/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.sal.api;

/** The application's properties; a property the host does not hold answers null. */
public interface ApplicationProperties {
    String getBaseUrl();

    String getVersion();
    default String getString(String key) {
        return null;
    }
}
