/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import java.sql.Timestamp;
import java.util.List;

/** A change group of an issue's history: who changed what, when. */
public interface ChangeHistory {
    Long getId();
    Long getIssueId();
    List<ChangeItemBean> getChangeItemBeans();

    String getAuthorKey();
}
