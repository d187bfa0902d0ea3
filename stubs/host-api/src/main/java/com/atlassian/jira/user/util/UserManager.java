/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user.util;

import com.atlassian.jira.user.ApplicationUser;

public interface UserManager {
    ApplicationUser getUserByKey(String userKey);

    ApplicationUser getUserByName(String userName);

    java.util.Collection<ApplicationUser> getAllApplicationUsers();

    /**
     * Always null here; Jira looks the group up.
     */
    default com.atlassian.crowd.embedded.api.Group getGroup(String groupName) {
    return null;
    }

    default java.util.Collection<com.atlassian.crowd.embedded.api.Group> getGroups() {
    return java.util.Collections.emptyList();
    }

    default boolean isUserExisting(ApplicationUser user) {
    return user != null && getUserByName(user.getName()) != null;
    }
}
