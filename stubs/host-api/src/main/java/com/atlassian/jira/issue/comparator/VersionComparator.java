/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.comparator;

import com.atlassian.jira.project.version.Version;
import java.util.Comparator;

/** Orders versions by their sequence; nulls last. */
public class VersionComparator implements Comparator<Version> {
    public static final Comparator<Version> COMPARATOR = new VersionComparator();

    public int compare(Version a, Version b) {
        if (a == b) return 0;
        if (a == null) return 1;
        if (b == null) return -1;
        Long sa = a.getSequence(), sb = b.getSequence();
        if (sa == null) return sb == null ? 0 : 1;
        if (sb == null) return -1;
        return sa.compareTo(sb);
    }
}
