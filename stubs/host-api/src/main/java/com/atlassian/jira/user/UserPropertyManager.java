/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user;

import com.opensymphony.module.propertyset.PropertySet;

public interface UserPropertyManager {
    PropertySet getPropertySet(ApplicationUser user);

    /**
     * Always null here, unlike Jira.
     */
    default com.opensymphony.module.propertyset.PropertySet getPropertySetForUserKey(String userKey) {
    return null;
    }
}
