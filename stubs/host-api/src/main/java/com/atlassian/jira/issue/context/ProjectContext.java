/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.context;

import com.atlassian.jira.project.ProjectManager;

public class ProjectContext implements IssueContext {
    private final Long myProjectId;

    public ProjectContext(Long projectId) {
        myProjectId = projectId;
    }

    public ProjectContext(Long projectId, ProjectManager projectManager) {
        // Ignores the project manager in this stub; Jira's context uses it to look up the project.
        myProjectId = projectId;
    }

    public Long getProjectId() {
        return myProjectId;
    }
}
