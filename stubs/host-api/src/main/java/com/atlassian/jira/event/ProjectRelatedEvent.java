/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event;

import com.atlassian.jira.project.Project;

/** An event about one project. */
public interface ProjectRelatedEvent {
    Project getProject();
}
