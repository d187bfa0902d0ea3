/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.web;

import com.atlassian.jira.user.ApplicationUser;

/** Whether fields are hidden in projects. */
public interface FieldVisibilityManager {
    boolean isFieldHidden(ApplicationUser user, String fieldId);
    boolean isFieldHidden(Long projectId, String fieldId, String issueTypeId);
}
