/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.security.roles;

import com.atlassian.crowd.embedded.api.User;
import com.atlassian.jira.project.Project;
import com.atlassian.jira.user.ApplicationUser;

public interface ProjectRoleManager {
  ProjectRole getProjectRole(Long id);

  /** The role of that name, among {@link #getProjectRoles()}; null when there is none. */
  default ProjectRole getProjectRole(String name) {
    return getProjectRoles().stream().filter(role -> role.getName().equals(name)).findFirst().orElse(null);
  }

  boolean isUserInProjectRole(ApplicationUser user, ProjectRole projectRole, Project project);

  /** The same for a user of the user directory (older callers). */
  boolean isUserInProjectRole(User user, ProjectRole projectRole, Project project);

    /**
     * Always empty here, unlike Jira, so a role by name gives null.
     */
    default java.util.Collection<ProjectRole> getProjectRoles() {
    return java.util.Collections.emptyList();
    }

    default java.util.Collection<ProjectRole> getProjectRoles(com.atlassian.jira.user.ApplicationUser user, com.atlassian.jira.project.Project project) {
    return java.util.Collections.emptyList();
    }
}
