/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.project;

import java.util.List;

public interface ProjectManager {
    List<Project> getProjectObjects();
  Project getProjectObj(Long id);
  Project getProjectObjByKey(String key);

    default List<Project> getProjects() {
    List<Project> result = new java.util.ArrayList<>();
    for (Project p : getProjectObjects()) if (!p.isArchived()) result.add(p);
    return result;
    }

    default List<Project> getArchivedProjects() {
    List<Project> result = new java.util.ArrayList<>();
    for (Project p : getProjectObjects()) if (p.isArchived()) result.add(p);
    return result;
    }

    default Project getProjectByCurrentKey(String key) {
    return getProjectObjByKey(key);
    }

    default Project getProjectObjByKeyIgnoreCase(String key) {
    for (Project p : getProjectObjects()) if (key != null && key.equalsIgnoreCase(p.getKey())) return p;
    return null;
    }
}
