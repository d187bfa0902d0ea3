/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc.issue.properties;

public interface IssuePropertyService {
    com.atlassian.jira.entity.property.EntityPropertyService.PropertyResult getProperty(com.atlassian.jira.user.ApplicationUser user, Long issueId, String propertyKey);
}
