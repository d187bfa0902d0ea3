/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user;

public interface ApplicationUser {
    String getKey();
    String getName();
    String getUsername();
    String getDisplayName();
    String getEmailAddress();
    boolean isActive();
    com.atlassian.crowd.embedded.api.User getDirectoryUser();
}
