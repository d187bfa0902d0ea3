/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.util;

import com.atlassian.jira.user.ApplicationUser;

public interface EmailFormatter {
    boolean emailVisible(ApplicationUser user);
    String formatEmail(String email, boolean isCurrentUserLoggedIn);

    /** The user's e-mail as the current user may see it; null when hidden. */
    default String formatEmail(ApplicationUser user, ApplicationUser currentUser) {
        return user == null || !emailVisible(user) ? null : formatEmail(user.getEmailAddress(), currentUser != null);
    }
}
