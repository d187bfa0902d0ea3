package com.almworks.jira.structure.api.cache.scope;

/**
 * Cached knowledge of which projects are in Structure's scope (the projects Structure is enabled
 * for), used by generators to leave out issues of other projects.
 */
public interface ProjectScopeCache {
  /**
   * Whether the issue is in a project in Structure's scope.
   */
  boolean isIssueInScope(long issueId);
}
