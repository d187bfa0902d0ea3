/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.security;

import com.atlassian.jira.permission.GlobalPermissionKey;
import com.atlassian.jira.user.ApplicationUser;

public interface GlobalPermissionManager {
  boolean hasPermission(GlobalPermissionKey permissionKey, ApplicationUser user);

    /**
     * Empty unless overridden, unlike the host.
     */
    default java.util.Collection<String> getGroupNames(int permissionId) {
    return java.util.Collections.emptyList();
    }

    default java.util.Collection<String> getGroupNamesWithPermission(com.atlassian.jira.permission.GlobalPermissionKey permissionKey) {
    return java.util.Collections.emptyList();
    }
}
