/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event;

import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

/** Something happened to a project. */
public abstract class AbstractProjectEvent implements ProjectRelatedEvent {
    private final ApplicationUser myUser;
    private final Project myProject;

    protected AbstractProjectEvent(ApplicationUser user, Project project) {
        myUser = user;
        myProject = project;
    }

    public ApplicationUser getUser() { return myUser; }
    public Project getProject() { return myProject; }
}
