/* Stand-in for the plug-in platform API (no registry serves it): only the members that the project calls. */
package com.atlassian.application.api;

/** The applications of the host. */
public interface ApplicationManager {
    Iterable<Application> getApplications();
    com.atlassian.fugue.Option<Application> getApplication(ApplicationKey key);
}
