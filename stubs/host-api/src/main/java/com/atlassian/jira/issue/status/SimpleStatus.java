/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.status;

import com.atlassian.jira.issue.status.category.StatusCategory;

/** The plain facts of a status. */
public interface SimpleStatus {
    String getId();
    String getName();
    String getDescription();
    String getIconUrl();
    StatusCategory getStatusCategory();
}
