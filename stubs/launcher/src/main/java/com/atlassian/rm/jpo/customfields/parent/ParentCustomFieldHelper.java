/* Stand-in for a class of the issue tracker's roadmaps add-on (no registry serves it): the parent link field's helper, the members the main plug-in calls by reflection. */
package com.atlassian.rm.jpo.customfields.parent;

import com.atlassian.jira.issue.Issue;
import launcher.jira.HostRoadmaps;

/** Whether an issue's parent link may be set, and why not, from the launcher's roadmaps add-on ({@link HostRoadmaps}). */
public class ParentCustomFieldHelper {
    private final HostRoadmaps roadmaps;

    public ParentCustomFieldHelper(HostRoadmaps roadmaps) {
        this.roadmaps = roadmaps;
    }

    /** An issue has a parent link when its type is on a level of the hierarchy above the lowest one, below the top one. */
    public boolean isParentEditable(Issue issue) {
        return roadmaps.isParentEditable(issue);
    }

    public String getParentNotEditableErrorMessage(Issue issue) {
        return "The parent link of " + issue.getKey() + " cannot be set: its issue type has no parent level in the hierarchy.";
    }
}
