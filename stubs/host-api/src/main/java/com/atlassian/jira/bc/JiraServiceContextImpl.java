/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;
import com.atlassian.jira.util.SimpleErrorCollection;

/** The user a service call is made for, and the errors it reports. */
public class JiraServiceContextImpl implements JiraServiceContext {
    private final ApplicationUser myUser;
    private final ErrorCollection myErrors;

    public JiraServiceContextImpl(ApplicationUser user) {
        this(user, new SimpleErrorCollection());
    }

    public JiraServiceContextImpl(ApplicationUser user, ErrorCollection errorCollection) {
        myUser = user;
        myErrors = errorCollection;
    }

    public ApplicationUser getLoggedInApplicationUser() {
        return myUser;
    }

    public ErrorCollection getErrorCollection() {
        return myErrors;
    }
}
