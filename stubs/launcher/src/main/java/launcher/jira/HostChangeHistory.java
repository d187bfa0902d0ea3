/* Stand-in for the issue-tracker host (no registry serves it): the issues' change history from the seed file, in memory. */
package launcher.jira;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.changehistory.ChangeHistory;
import com.atlassian.jira.issue.changehistory.ChangeHistoryManager;
import com.atlassian.jira.issue.history.ChangeItemBean;
import com.atlassian.jira.user.ApplicationUser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * An issue's change groups (one a seed change, oldest first) and its changes of one field. The history of an issue
 * the user may not browse is not given (null), as the host answers for issues out of the user's reach.
 */
class HostChangeHistory implements ChangeHistoryManager {
    private final HostData data;

    HostChangeHistory(HostData data) {
        this.data = data;
    }

    private List<HostData.Change> changes(Issue issue) {
        HostData.SeedIssue seeded = issue == null ? null : data.issue(issue.getKey());
        return seeded == null ? Collections.emptyList() : seeded.history;
    }

    @Override
    public List<ChangeHistory> getChangeHistoriesForUser(Issue issue, ApplicationUser user) {
        if (issue == null || !data.hasPermission(com.atlassian.jira.permission.ProjectPermissions.BROWSE_PROJECTS, issue, user)) {
            return null;
        }
        List<ChangeHistory> groups = new ArrayList<>();
        for (HostData.Change change : changes(issue)) {
            groups.add(new ChangeHistory() {
                public Long getId() { return change.id; }
                public Long getIssueId() { return issue.getId(); }
                // Each group here holds exactly one change item, unlike the host, which puts every
                // field changed in one edit in one group.
                public List<ChangeItemBean> getChangeItemBeans() { return Collections.singletonList(change.item); }
                public String getAuthorKey() { return change.author; }
            });
        }
        return groups;
    }

    @Override
    public List<ChangeItemBean> getChangeItemsForField(Issue issue, String fieldName) {
        List<ChangeItemBean> items = new ArrayList<>();
        for (HostData.Change change : changes(issue)) {
            if (change.item.getField().equals(fieldName)) items.add(change.item);
        }
        return items;
    }
}
