/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.worklog;

import java.util.Date;

public interface Worklog {
    Long getId();
    Long getTimeSpent();
    Date getStartDate();
    String getAuthorKey();
    String getComment();
}
