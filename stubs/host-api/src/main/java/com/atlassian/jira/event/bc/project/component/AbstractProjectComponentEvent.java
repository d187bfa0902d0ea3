/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.bc.project.component;

import com.atlassian.jira.bc.project.component.ProjectComponent;

/** Something happened to a component. */
public abstract class AbstractProjectComponentEvent {
    private final ProjectComponent myProjectComponent;

    protected AbstractProjectComponentEvent(ProjectComponent projectComponent) {
        myProjectComponent = projectComponent;
    }

    public ProjectComponent getProjectComponent() { return myProjectComponent; }
}
