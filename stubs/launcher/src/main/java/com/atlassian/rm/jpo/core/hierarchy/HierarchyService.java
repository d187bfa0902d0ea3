/* Stand-in for a class of the issue tracker's roadmaps add-on (no registry serves it): its hierarchy service, the one member the main plug-in calls by reflection. */
package com.atlassian.rm.jpo.core.hierarchy;

/** The hierarchy of issue types (levels) that parent links follow; the launcher's {@code launcher.jira.HostRoadmaps.Hierarchy}. */
public interface HierarchyService {
    /**
     * Whether an issue of the child type may have an issue of the parent type as its parent: the parent's type is on
     * the level just above the child's. The flags (the caller passes false for both) are not read here.
     */
    boolean isValidParentRelationship(String childIssueTypeId, boolean childFlag, String parentIssueTypeId, boolean parentFlag);
}
