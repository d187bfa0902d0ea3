/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.project;

import com.atlassian.jira.event.AbstractProjectEvent;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public class ProjectArchivedEvent extends AbstractProjectEvent {
    public ProjectArchivedEvent(ApplicationUser user, Project project) {
        super(user, project);
    }
}
