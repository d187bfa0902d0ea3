/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.search;

import java.util.List;

/** The projects and issue types a search is limited to. */
public interface SearchContext {
    List<Long> getProjectIds();
    List<String> getIssueTypeIds();
}
