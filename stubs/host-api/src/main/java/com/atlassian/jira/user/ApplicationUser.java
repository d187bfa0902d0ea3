/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

public interface ApplicationUser extends User {
    String getName();

    /**
     * The key is the name here; Jira's may differ.
     */
    default String getKey() {
        return getName();
    }

    default String getUsername() {
        return getName();
    }

    default String getDisplayName() {
        return getName();
    }
  String getEmailAddress();
  boolean isActive();
  Long getId();
  User getDirectoryUser();
}
