/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.changehistory;

import com.atlassian.jira.component.ComponentAccessor;
import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;
import com.atlassian.jira.user.util.UserManager;
import java.util.Collections;
import java.util.List;
import org.ofbiz.core.entity.GenericValue;

/**
 * A change group of an issue's history: who changed what, when. Made by the host's history (a subclass answers), or from
 * the change group's entity (fields {@code id}, {@code issue}, {@code author}), whose items are then those the issue's
 * history holds for the group, as its author sees them.
 */
public class ChangeHistory {
    private final GenericValue myChangeGroup;
    private final IssueManager myIssueManager;
    private final UserManager myUserManager;

    protected ChangeHistory() {
        this(null, null, null);
    }

    public ChangeHistory(GenericValue changeGroup, IssueManager issueManager, UserManager userManager) {
        myChangeGroup = changeGroup;
        myIssueManager = issueManager;
        myUserManager = userManager;
    }

    public Long getId() {
        return myChangeGroup == null ? null : myChangeGroup.getLong("id");
    }

    public Long getIssueId() {
        return myChangeGroup == null ? null : myChangeGroup.getLong("issue");
    }

    public String getAuthorKey() {
        return myChangeGroup == null ? null : myChangeGroup.getString("author");
    }

    public List<ChangeItemBean> getChangeItemBeans() {
        Long id = getId();
        Long issueId = getIssueId();
        Issue issue = issueId == null || myIssueManager == null ? null : myIssueManager.getIssueObject(issueId);
        ChangeHistoryManager historyManager = ComponentAccessor.getComponent(ChangeHistoryManager.class);
        if (id == null || issue == null || historyManager == null) return Collections.emptyList();
        String authorKey = getAuthorKey();
        ApplicationUser author = authorKey == null || myUserManager == null ? null : myUserManager.getUserByKey(authorKey);
        List<ChangeHistory> histories = historyManager.getChangeHistoriesForUser(issue, author);
        if (histories != null) {
            for (ChangeHistory history : histories) {
                if (id.equals(history.getId())) return history.getChangeItemBeans();
            }
        }
        return Collections.emptyList();
    }
}
