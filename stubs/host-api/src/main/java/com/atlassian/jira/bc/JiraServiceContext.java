/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc;

import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.util.ErrorCollection;

public interface JiraServiceContext {
    ApplicationUser getLoggedInApplicationUser();
    ErrorCollection getErrorCollection();
}
