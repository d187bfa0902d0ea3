/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user;

import com.atlassian.crowd.embedded.api.User;

/** Between directory users and application users. */
public final class ApplicationUsers {
    private ApplicationUsers() {
    }

    public static User toDirectoryUser(ApplicationUser user) {
        return user == null ? null : user.getDirectoryUser();
    }

    public static ApplicationUser from(User user) {
        if (user == null) return null;
        return com.atlassian.jira.component.ComponentAccessor.getUserManager().getUserByName(user.getName());
    }
}
