/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.jql.query;

import com.atlassian.jira.user.ApplicationUser;

public class QueryCreationContextImpl implements QueryCreationContext {
    private final ApplicationUser myUser;
    private final boolean mySecurityOverriden;

    public QueryCreationContextImpl(ApplicationUser user) {
        this(user, false);
    }

    public QueryCreationContextImpl(ApplicationUser user, boolean securityOverriden) {
        myUser = user;
        mySecurityOverriden = securityOverriden;
    }

    public ApplicationUser getApplicationUser() { return myUser; }
    public boolean isSecurityOverriden() { return mySecurityOverriden; }
}
