/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;

/** Who a query is built for, and whether security is applied. */
public interface QueryCreationContext {
    ApplicationUser getApplicationUser();
    /** The user the query is built for (the host's newer name for {@link #getApplicationUser()}). */
    default ApplicationUser getUser() {
        return getApplicationUser();
    }
    boolean isSecurityOverriden();
}
