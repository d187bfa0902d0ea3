/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.security.groups;

import com.atlassian.jira.user.ApplicationUser;

public interface GroupManager {
  boolean isUserInGroup(ApplicationUser user, String groupName);

  /** The group of this name, or null. */
  com.atlassian.crowd.embedded.api.Group getGroup(String groupName);

    /**
     * Both group lists are always empty here, unlike Jira.
     */
    default java.util.Collection<com.atlassian.crowd.embedded.api.Group> getAllGroups() {
    return java.util.Collections.emptyList();
    }

    default java.util.Collection<com.atlassian.crowd.embedded.api.Group> getGroupsForUser(com.atlassian.jira.user.ApplicationUser user) {
    return java.util.Collections.emptyList();
    }
}
