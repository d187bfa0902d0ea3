/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user;

import java.util.List;

public interface UserHistoryManager {
    List<UserHistoryItem> getHistory(UserHistoryItem.Type type, ApplicationUser user);
}
