/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc.filter;

import com.atlassian.jira.bc.JiraServiceContext;
import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

/** Saved filters, as the user may see them. */
public interface SearchRequestService {
    SearchRequest getFilter(JiraServiceContext context, Long filterId);
    Collection<SearchRequest> getFavouriteFilters(ApplicationUser user);

    com.atlassian.jira.sharing.search.SharedEntitySearchResult<SearchRequest> search(JiraServiceContext context, com.atlassian.jira.sharing.search.SharedEntitySearchParameters searchParameters, int pagePosition, int pageWidth);
}
