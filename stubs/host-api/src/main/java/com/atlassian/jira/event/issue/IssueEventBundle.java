/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.issue;

import java.util.Collection;

/** The events of one issue operation, sent together. */
public interface IssueEventBundle {
    Collection<Object> getEvents();
}
