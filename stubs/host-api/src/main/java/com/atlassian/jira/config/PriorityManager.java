/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.config;

import com.atlassian.jira.issue.priority.Priority;
import java.util.List;

public interface PriorityManager {
    List<Priority> getPriorities();
    Priority getPriority(String id);
}
