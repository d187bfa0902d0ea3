/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.comparator;

import com.atlassian.jira.project.Project;
import java.util.Comparator;

/** Orders projects by name, ignoring case. */
public class ProjectNameComparator implements Comparator<Project> {
    public static final Comparator<Project> COMPARATOR = new ProjectNameComparator();

    public int compare(Project a, Project b) {
        if (a == b) return 0;
        if (a == null) return 1;
        if (b == null) return -1;
        String an = a.getName(), bn = b.getName();
        if (an == null) return bn == null ? 0 : 1;
        if (bn == null) return -1;
        return an.compareToIgnoreCase(bn);
    }
}
