/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.sharing.search;

import java.util.List;

/** A page of found shared entities. */
public class SharedEntitySearchResult<E> {
    private final List<E> myResults;
    private final boolean myHasNext;
    private final int myTotalResultCount;

    public SharedEntitySearchResult(List<E> results, boolean hasNext, int totalResultCount) {
        myResults = results;
        myHasNext = hasNext;
        myTotalResultCount = totalResultCount;
    }

    public List<E> getResults() { return myResults; }
}
