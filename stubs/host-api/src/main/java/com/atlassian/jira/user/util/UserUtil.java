/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user.util;

import com.atlassian.crowd.embedded.api.Group;

import java.util.SortedSet;

public interface UserUtil {
  /** The groups that the named user belongs to, sorted by name. */
  SortedSet<Group> getGroupsForUser(String userName);

    /**
     * Always empty here, unlike Jira.
     */
    default java.util.Collection<com.atlassian.jira.user.ApplicationUser> getJiraSystemAdministrators() {
    return java.util.Collections.emptyList();
    }
}
