/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.views;

public interface SearchLinkGenerator {
    /**
     * The link of the issue navigator's search for a JQL clause (the first and last arguments,
     * a project context and an order, are left out when null).
     */
    default String makeSearchLink(com.atlassian.jira.project.Project project, String jqlClause, String orderBy) {
    String jql = (project != null ? "project=" + project.getId() + " AND " : "") + jqlClause + (orderBy != null ? " ORDER BY " + orderBy : "");
    return "/issues/?jql=" + java.net.URLEncoder.encode(jql, java.nio.charset.StandardCharsets.UTF_8);
    }
    /** The link of the search for the issues fixed in this version. */
    default String getFixVersionSearchLink(com.atlassian.jira.project.version.Version version) {
    return makeSearchLink(null, "fixVersion=" + version.getId(), null);
    }
}
