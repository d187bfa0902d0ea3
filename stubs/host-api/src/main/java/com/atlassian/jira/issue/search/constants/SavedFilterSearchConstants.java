/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.search.constants;

import com.atlassian.jira.issue.search.ClauseNames;

/** The clause names of saved filters ("filter", "request", "savedFilter", "searchRequest"). */
public final class SavedFilterSearchConstants {
    private static final SavedFilterSearchConstants INSTANCE = new SavedFilterSearchConstants();
    private final ClauseNames myNames = new ClauseNames("filter", "request", "savedFilter", "searchRequest");

    private SavedFilterSearchConstants() {
    }

    public static SavedFilterSearchConstants getInstance() {
        return INSTANCE;
    }

    public ClauseNames getJqlClauseNames() {
        return myNames;
    }
}
