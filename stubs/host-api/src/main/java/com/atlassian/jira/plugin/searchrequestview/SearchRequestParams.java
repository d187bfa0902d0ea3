/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.plugin.searchrequestview;

/** The request parameters a search request view is asked with. */
public interface SearchRequestParams {
}
