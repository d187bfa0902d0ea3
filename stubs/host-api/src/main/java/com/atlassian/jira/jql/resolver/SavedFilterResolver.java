/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.jql.resolver;

import com.atlassian.jira.issue.search.SearchRequest;
import com.atlassian.jira.issue.search.SearchRequestManager;
import com.atlassian.jira.jql.operand.QueryLiteral;
import com.atlassian.jira.user.ApplicationUser;
import java.util.ArrayList;
import java.util.List;

/** Finds the saved filters that query values name, by id or by name. */
public class SavedFilterResolver {
    private final SearchRequestManager mySearchRequestManager;

    public SavedFilterResolver(SearchRequestManager searchRequestManager) {
        mySearchRequestManager = searchRequestManager;
    }

    /**
     * The user is ignored here, while Jira returns only the filters that this user may see.
     */
    public List<SearchRequest> getSearchRequest(ApplicationUser user, List<QueryLiteral> literals) {
        List<SearchRequest> result = new ArrayList<>();
        for (QueryLiteral literal : literals) {
            if (literal.getLongValue() != null) {
                SearchRequest r = mySearchRequestManager.getSearchRequestById(literal.getLongValue());
                if (r != null) result.add(r);
            } else if (literal.getStringValue() != null) {
                result.addAll(mySearchRequestManager.findByNameIgnoreCase(literal.getStringValue()));
            }
        }
        return result;
    }
}
