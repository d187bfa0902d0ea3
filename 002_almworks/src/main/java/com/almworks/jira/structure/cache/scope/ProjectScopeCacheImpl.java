package com.almworks.jira.structure.cache.scope;

import com.almworks.jira.structure.api.cache.scope.ProjectScopeCache;
import com.almworks.jira.structure.api.settings.StructureConfiguration;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;

/**
 * An issue is in scope when Structure is enabled for its project. The configuration keeps the enabled projects; the
 * issue's project is read from the host each time.
 */
public class ProjectScopeCacheImpl implements ProjectScopeCache {
  private final IssueManager myIssueManager;
  private final StructureConfiguration myConfiguration;

  public ProjectScopeCacheImpl(IssueManager issueManager, StructureConfiguration configuration) {
    myIssueManager = issueManager;
    myConfiguration = configuration;
  }

  @Override
  public boolean isIssueInScope(long issueId) {
    // An issue that is not found is out of scope; the project is looked up on every call.
    Issue issue = myIssueManager.getIssueObject(issueId);
    return issue != null && myConfiguration.isProjectEnabled(issue.getProjectObject());
  }
}
