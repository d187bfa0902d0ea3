/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.workflow;

public interface WorkflowSchemeManager {
    /** Issue type id (null key: the default) to workflow name. */
    java.util.Map<String, String> getWorkflowMap(com.atlassian.jira.project.Project project);
}
