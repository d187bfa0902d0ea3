/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.sharing.search;

/** What to look for among shared entities (saved filters, boards). */
public interface SharedEntitySearchParameters {
    /** How the name is matched. */
    enum TextSearchMode {
        AND, OR, EXACT, WILDCARD
    }

    String getName();
    TextSearchMode getTextSearchMode();
    SharedEntitySearchContext getEntitySearchContext();
}
