/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.project.version;

public interface VersionManager {
  Version getVersion(Long id);

    /**
     * Empty unless overridden, so lookups built on it find nothing; the host gives all versions.
     */
    default java.util.Collection<Version> getAllVersions() {
    return java.util.Collections.emptyList();
    }

    default java.util.Collection<Version> getAllVersionsForProjects(java.util.Collection<com.atlassian.jira.project.Project> projects, boolean includeArchived) {
    java.util.List<Version> result = new java.util.ArrayList<>();
    for (com.atlassian.jira.project.Project p : projects) {
        for (Version v : getVersions(p.getId())) if (includeArchived || !v.isArchived()) result.add(v);
    }
    return result;
    }

    default java.util.List<Version> getVersions(Long projectId) {
    java.util.List<Version> result = new java.util.ArrayList<>();
    for (Version v : getAllVersions()) if (java.util.Objects.equals(projectId, v.getProjectId())) result.add(v);
    return result;
    }

    default java.util.Collection<Version> getVersionsByName(String versionName) {
    java.util.List<Version> result = new java.util.ArrayList<>();
    for (Version v : getAllVersions()) if (versionName != null && versionName.equalsIgnoreCase(v.getName())) result.add(v);
    return result;
    }
    /** The project's version of that name (case ignored), else null. */
    default Version getVersion(Long projectId, String versionName) {
    for (Version v : getVersions(projectId)) if (versionName != null && versionName.equalsIgnoreCase(v.getName())) return v;
    return null;
    }
    default java.util.List<Version> getVersions(com.atlassian.jira.project.Project project) {
    return getVersions(project.getId());
    }
    /** The versions of these ids; ids without a version are skipped. */
    default java.util.Collection<Version> getVersions(java.util.List<Long> ids) {
    java.util.List<Version> result = new java.util.ArrayList<>();
    for (Long id : ids) { Version v = getVersion(id); if (v != null) result.add(v); }
    return result;
    }
}
