/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.user;

import java.util.List;

public interface UserHistoryManager {
    /** The user's items of the type, the one used last first. */
    List<UserHistoryItem> getHistory(UserHistoryItem.Type type, ApplicationUser user);
    /** Records that the user used the entity now. */
    void addItemToHistory(UserHistoryItem.Type type, ApplicationUser user, String entityId);
}
