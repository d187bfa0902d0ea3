/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc.project;

public interface ProjectService {
    interface GetProjectResult extends com.atlassian.jira.bc.ServiceResult {
        com.atlassian.jira.project.Project getProject();
    }
    GetProjectResult getProjectById(com.atlassian.jira.user.ApplicationUser user, Long id);
    /** The project by id, for the logged-in user. */
    default GetProjectResult getProjectById(Long id) {
        return getProjectById(com.atlassian.jira.component.ComponentAccessor.getJiraAuthenticationContext().getLoggedInUser(), id);
    }
    GetProjectResult getProjectByKey(com.atlassian.jira.user.ApplicationUser user, String key);
    /** The projects (not archived) on which the user may take the action. */
    com.atlassian.jira.bc.ServiceOutcome<java.util.List<com.atlassian.jira.project.Project>> getAllProjectsForAction(com.atlassian.jira.user.ApplicationUser user, ProjectAction action);
}
