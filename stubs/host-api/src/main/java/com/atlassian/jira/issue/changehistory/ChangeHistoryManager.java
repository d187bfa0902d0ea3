/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import java.util.List;

public interface ChangeHistoryManager {
    List<ChangeHistory> getChangeHistoriesForUser(Issue issue, ApplicationUser user);
    List<ChangeItemBean> getChangeItemsForField(Issue issue, String fieldName);
}
