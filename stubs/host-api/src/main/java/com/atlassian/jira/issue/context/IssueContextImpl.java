/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.context;

import com.atlassian.jira.issue.issuetype.IssueType;
import com.atlassian.jira.project.Project;

public class IssueContextImpl implements IssueContext {
    private final Project myProject;
    private final IssueType myIssueType;

    public IssueContextImpl(Project project, IssueType issueType) {
        myProject = project;
        myIssueType = issueType;
    }

    public IssueContextImpl(Long projectId, String issueTypeId) {
        this(projectId == null ? null : com.atlassian.jira.component.ComponentAccessor.getProjectManager().getProjectObj(projectId),
            issueTypeId == null ? null : com.atlassian.jira.component.ComponentAccessor.getConstantsManager().getIssueType(issueTypeId));
    }

    public Project getProjectObject() { return myProject; }
    public Long getProjectId() { return myProject == null ? null : myProject.getId(); }
    public IssueType getIssueType() { return myIssueType; }
}
