/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.context.IssueContext;

import java.util.List;

/** The projects and issue types a search is limited to. */
public interface SearchContext {
    List<Long> getProjectIds();
    List<String> getIssueTypeIds();
    /** Each project with each issue type (an empty list of either stands for any: a null in the contexts). */
    List<IssueContext> getAsIssueContexts();
}
