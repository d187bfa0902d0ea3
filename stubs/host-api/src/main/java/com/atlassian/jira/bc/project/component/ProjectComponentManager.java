/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.bc.project.component;

public interface ProjectComponentManager {
  ProjectComponent getProjectComponent(Long id);

    /**
     * Always throws here; Jira throws only for an unknown id.
     */
    default ProjectComponent find(Long id) throws com.atlassian.jira.bc.EntityNotFoundException {
    throw new com.atlassian.jira.bc.EntityNotFoundException("No component with id " + id);
    }

    /**
     * Empty here, unlike Jira; the finders below then find nothing.
     */
    default java.util.Collection<ProjectComponent> findAll() {
    return java.util.Collections.emptyList();
    }

    default java.util.Collection<ProjectComponent> findAllActiveForProject(Long projectId) {
    java.util.List<ProjectComponent> result = new java.util.ArrayList<>();
    for (ProjectComponent c : findAll()) if (java.util.Objects.equals(projectId, c.getProjectId()) && !c.isArchived()) result.add(c);
    return result;
    }

    default ProjectComponent findByComponentName(Long projectId, String componentName) {
    for (ProjectComponent c : findAll()) if (java.util.Objects.equals(projectId, c.getProjectId()) && componentName != null && componentName.equals(c.getName())) return c;
    return null;
    }

    default java.util.Collection<ProjectComponent> findByComponentNameCaseInSensitive(String componentName) {
    java.util.List<ProjectComponent> result = new java.util.ArrayList<>();
    for (ProjectComponent c : findAll()) if (componentName != null && componentName.equalsIgnoreCase(c.getName())) result.add(c);
    return result;
    }
    default java.util.Collection<ProjectComponent> findAllForProject(Long projectId) {
    java.util.List<ProjectComponent> result = new java.util.ArrayList<>();
    for (ProjectComponent c : findAll()) if (java.util.Objects.equals(projectId, c.getProjectId())) result.add(c);
    return result;
    }
    /** The components of these ids; ids without a component are skipped. */
    default java.util.Collection<ProjectComponent> getComponents(java.util.Collection<Long> ids) {
    java.util.List<ProjectComponent> result = new java.util.ArrayList<>();
    for (Long id : ids) { ProjectComponent c = getProjectComponent(id); if (c != null) result.add(c); }
    return result;
    }
}
