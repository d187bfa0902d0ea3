/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc.user.search;

/** How to search users. */
public class UserSearchParams {
    private final boolean myAllowEmptyQuery;
    private final boolean myIncludeActive;
    private final boolean myIncludeInactive;
    private final int myMaxResults;

    public UserSearchParams(boolean allowEmptyQuery, boolean includeActive, boolean includeInactive, int maxResults) {
        myAllowEmptyQuery = allowEmptyQuery;
        myIncludeActive = includeActive;
        myIncludeInactive = includeInactive;
        myMaxResults = maxResults;
    }

    public boolean allowEmptyQuery() { return myAllowEmptyQuery; }
    public boolean includeActive() { return myIncludeActive; }
    public boolean includeInactive() { return myIncludeInactive; }
    public Integer getMaxResults() { return myMaxResults; }
}
