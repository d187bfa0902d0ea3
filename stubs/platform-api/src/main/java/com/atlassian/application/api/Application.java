/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.application.api;

public interface Application {

    ApplicationKey getKey();

    String getVersion();
}
