package com.almworks.jira.structure.event.interceptor;

import com.almworks.jira.structure.api.item.ItemTracker;
import com.almworks.jira.structure.permissions.PermissionsCache;
import com.almworks.jira.structure.util.servlet.AbstractStructureServletFilter;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import static com.almworks.jira.structure.api.item.CoreIdentities.user;
import static org.apache.commons.lang.StringUtils.isEmpty;

/**
 * Structure security depends heavily on users' permissions.
 * On POST and PUT requests, which may change users, groups or roles, the permission cache is cleared
 * and a change of the affected user is recorded.
 */
public class UserChangeInterceptor extends AbstractStructureServletFilter {
    private static final Logger logger = LoggerFactory.getLogger(UserChangeInterceptor.class);

    private final PermissionsCache myCache;
    private final ItemTracker myItemTracker;

    public UserChangeInterceptor(PermissionsCache cache, ItemTracker itemTracker) {
        myCache = cache;
        myItemTracker = itemTracker;
    }

    /**
     * Every POST or PUT clears the whole cache, whatever its URL. The method is compared
     * case-insensitively.
     */
    @Override
    protected void doBefore(HttpServletRequest request, HttpServletResponse response) {
        String method = request.getMethod();
        if ("POST".equalsIgnoreCase(method) || "PUT".equalsIgnoreCase(method)) {
            // User/group/role may be changed. Clear all cached data
            // TODO invalidate stored permissions only for modified user
            logger.info("clearing structure permission cache due to possible user/group/role change");
            myCache.clear();

            // try to guess user that is being changed
            String affectedUser = guessAffectedUser(request);
            // Nothing is recorded when no user name can be taken from the request.
            if (!isEmpty(affectedUser)) {
                myItemTracker.recordChange(user(affectedUser));
            }
        }
    }

    /**
     * "name" takes precedence over "editName". Even an empty "name" hides "editName" and ends up
     * recording nothing. Returns null if neither is present.
     */
    private String guessAffectedUser(HttpServletRequest request) {
        String name = request.getParameter("name");
        if (name != null) {
            return name;
        }
        name = request.getParameter("editName");
        return name;
    }
}
