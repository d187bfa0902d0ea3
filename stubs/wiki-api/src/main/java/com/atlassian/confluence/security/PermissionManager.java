/* Stand-in for the wiki host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.confluence.security;

import com.atlassian.user.User;

import java.util.List;

public interface PermissionManager {
    /** user null is the anonymous user. */
    boolean hasPermission(User user, Permission permission, Object target);

    <T> List<T> getPermittedEntities(User user, Permission permission, List<? extends T> entities);
}
