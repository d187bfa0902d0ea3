/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.sharing.search;

public class SharedEntitySearchParametersBuilder {
    private String myName;
    private SharedEntitySearchParameters.TextSearchMode myTextSearchMode = SharedEntitySearchParameters.TextSearchMode.OR;
    private SharedEntitySearchContext myContext = SharedEntitySearchContext.USE;

    public SharedEntitySearchParametersBuilder setName(String name) { myName = name; return this; }
    public SharedEntitySearchParametersBuilder setTextSearchMode(SharedEntitySearchParameters.TextSearchMode mode) { myTextSearchMode = mode; return this; }
    public SharedEntitySearchParametersBuilder setEntitySearchContext(SharedEntitySearchContext context) { myContext = context; return this; }

    public SharedEntitySearchParameters toSearchParameters() {
        String name = myName;
        SharedEntitySearchParameters.TextSearchMode mode = myTextSearchMode;
        SharedEntitySearchContext context = myContext;
        return new SharedEntitySearchParameters() {
            public String getName() { return name; }
            public TextSearchMode getTextSearchMode() { return mode; }
            public SharedEntitySearchContext getEntitySearchContext() { return context; }
        };
    }
}
