/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.workflow;

public interface WorkflowManager {
    JiraWorkflow getWorkflow(String name);

    /** The workflow the issue's project and type are bound to. */
    JiraWorkflow getWorkflow(com.atlassian.jira.issue.Issue issue);

    /**
     * Always empty here, unlike the host, which lists its active workflows.
     */
    default java.util.Collection<JiraWorkflow> getActiveWorkflows() {
    return java.util.Collections.emptyList();
    }
}
