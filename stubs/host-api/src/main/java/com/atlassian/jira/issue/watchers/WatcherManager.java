/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.watchers;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.user.ApplicationUser;
import java.util.Collection;

public interface WatcherManager {
    boolean isWatchingEnabled();
    void startWatching(ApplicationUser user, Issue issue);

    java.util.List<ApplicationUser> getWatchers(Issue issue, java.util.Locale userLocale);
}
