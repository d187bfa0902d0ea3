/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc.user.search;

import com.atlassian.jira.user.ApplicationUser;
import java.util.List;

public interface UserSearchService {
    List<ApplicationUser> findUsers(String query, UserSearchParams params);

    boolean canPerformAjaxSearch(com.atlassian.jira.bc.JiraServiceContext context);

    boolean canShowEmailAddresses(com.atlassian.jira.bc.JiraServiceContext context);

    /** Active users whose name, display name or (when shown) e-mail starts with the query; an empty query finds all. */
    default List<ApplicationUser> findUsersAllowEmptyQuery(com.atlassian.jira.bc.JiraServiceContext context, String query) {
        return findUsers(query, UserSearchParams.builder(Integer.MAX_VALUE).allowEmptyQuery(true)
            .canMatchEmail(canShowEmailAddresses(context)).build());
    }
}
