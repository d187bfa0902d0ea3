/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc.user.search;

import com.atlassian.jira.user.ApplicationUser;
import java.util.List;

public interface UserSearchService {
    List<ApplicationUser> findUsers(String query, UserSearchParams params);

    boolean canPerformAjaxSearch(com.atlassian.jira.bc.JiraServiceContext context);

    boolean canShowEmailAddresses(com.atlassian.jira.bc.JiraServiceContext context);
}
