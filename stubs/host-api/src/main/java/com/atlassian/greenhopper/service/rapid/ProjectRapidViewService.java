/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.greenhopper.service.rapid;

public interface ProjectRapidViewService {
    com.atlassian.greenhopper.service.ServiceOutcome<java.util.List<com.atlassian.greenhopper.model.rapid.RapidView>> findRapidViewsByProject(com.atlassian.jira.user.ApplicationUser user, com.atlassian.jira.project.Project project);
    com.atlassian.greenhopper.service.ServiceOutcome<java.util.Set<com.atlassian.jira.project.Project>> findProjectsByRapidView(com.atlassian.jira.user.ApplicationUser user, com.atlassian.greenhopper.model.rapid.RapidView rapidView);
}
