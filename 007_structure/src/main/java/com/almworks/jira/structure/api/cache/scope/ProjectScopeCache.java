package com.almworks.jira.structure.api.cache.scope;

/**
 * Cached knowledge of which projects are in Structure's scope (the projects Structure is enabled
 * for), used by generators to leave out issues of other projects. The project's files call no
 * member of it directly yet.
 */
public interface ProjectScopeCache {
}
