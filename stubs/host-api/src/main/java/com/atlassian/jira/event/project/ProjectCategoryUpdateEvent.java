/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.project;

import com.atlassian.jira.project.ProjectCategory;

/** A project's category was changed. */
public class ProjectCategoryUpdateEvent {
    private final ProjectCategory myOldProjectCategory;
    private final ProjectCategory myNewProjectCategory;

    public ProjectCategoryUpdateEvent(ProjectCategory oldProjectCategory, ProjectCategory newProjectCategory) {
        myOldProjectCategory = oldProjectCategory;
        myNewProjectCategory = newProjectCategory;
    }

    public ProjectCategory getOldProjectCategory() { return myOldProjectCategory; }
    public ProjectCategory getNewProjectCategory() { return myNewProjectCategory; }
}
