/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.statistics.util;

import java.util.Comparator;

/** Orders possibly null longs; null first. */
public class LongComparator implements Comparator<Long> {
    public static final LongComparator COMPARATOR = new LongComparator();

    public int compare(Long a, Long b) {
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        return a.compareTo(b);
    }
}
