/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.sharing.search;

/** What a search of shared entities is for: using them, or administering them. */
public enum SharedEntitySearchContext {
    USE, ADMINISTER
}
