/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.greenhopper.service.sprint;

public interface SprintService {
    com.atlassian.greenhopper.service.ServiceOutcome<Sprint> getSprint(com.atlassian.jira.user.ApplicationUser user, long sprintId);
    com.atlassian.greenhopper.service.ServiceOutcome<com.atlassian.greenhopper.service.Page<Sprint>> getSprints(com.atlassian.jira.user.ApplicationUser user, com.atlassian.greenhopper.model.rapid.RapidView rapidView, com.atlassian.greenhopper.service.PageRequest pageRequest, SprintQuery sprintQuery);
    com.atlassian.greenhopper.service.ServiceOutcome<java.util.List<Sprint>> findSprintsByName(com.atlassian.jira.user.ApplicationUser user, String query, int maxResults, boolean excludeCompleted);
}
