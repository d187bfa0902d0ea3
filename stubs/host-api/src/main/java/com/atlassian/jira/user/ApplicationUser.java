/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user;
import com.atlassian.crowd.embedded.api.User;

public interface ApplicationUser {
    String getName();

    default String getKey() {
        return getName();
    }

    default String getUsername() {
        return getName();
    }

    default String getDisplayName() {
        return getName();
    }
  default String getEmailAddress() { throw new UnsupportedOperationException(); }
  default boolean isActive() { throw new UnsupportedOperationException(); }
  default Long getId() { throw new UnsupportedOperationException(); }
  default User getDirectoryUser() { throw new UnsupportedOperationException(); }
}
