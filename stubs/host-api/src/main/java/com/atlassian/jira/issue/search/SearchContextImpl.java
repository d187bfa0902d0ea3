/* Stand-in for the issue-tracker host's API (no registry serves it): the search context that SearchContextFactory.create makes. */
package com.atlassian.jira.issue.search;

import com.atlassian.jira.issue.context.IssueContext;
import com.atlassian.jira.issue.context.IssueContextImpl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SearchContextImpl implements SearchContext {
    private final List<Long> projectIds;
    private final List<String> issueTypeIds;

    /**
     * The category ids are dropped in this stub; the host's context keeps them.
     */
    public SearchContextImpl(List<Long> projectCategoryIds, List<Long> projectIds, List<String> issueTypeIds) {
        this.projectIds = projectIds == null ? Collections.emptyList() : new ArrayList<>(projectIds);
        this.issueTypeIds = issueTypeIds == null ? Collections.emptyList() : new ArrayList<>(issueTypeIds);
    }

    @Override
    public List<Long> getProjectIds() {
        return Collections.unmodifiableList(projectIds);
    }

    @Override
    public List<String> getIssueTypeIds() {
        return Collections.unmodifiableList(issueTypeIds);
    }

    @Override
    public List<IssueContext> getAsIssueContexts() {
        List<IssueContext> contexts = new ArrayList<>();
        for (Long project : projectIds.isEmpty() ? Collections.<Long>singletonList(null) : projectIds) {
            for (String type : issueTypeIds.isEmpty() ? Collections.<String>singletonList(null) : issueTypeIds) {
                contexts.add(new IssueContextImpl(project, type));
            }
        }
        return contexts;
    }
}
