/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.search;

import java.util.List;

public interface SearchContextFactory {
    SearchContext create(List<Long> projectCategoryIds, List<Long> projectIds, List<String> issueTypeIds);
}
