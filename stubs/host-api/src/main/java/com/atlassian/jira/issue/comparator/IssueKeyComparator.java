/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.comparator;

import com.atlassian.jira.issue.Issue;
import com.atlassian.jira.issue.IssueKey;
import java.util.Comparator;

/** Orders issues by key: project key, then number. */
public class IssueKeyComparator implements Comparator<Issue> {
    public static final Comparator<Issue> COMPARATOR = new IssueKeyComparator();

    public int compare(Issue ia, Issue ib) {
        String a = ia == null ? null : ia.getKey(), b = ib == null ? null : ib.getKey();
        if (a == b) return 0;
        if (a == null) return -1;
        if (b == null) return 1;
        try {
            IssueKey ka = IssueKey.from(a), kb = IssueKey.from(b);
            int c = ka.getProjectKey().compareTo(kb.getProjectKey());
            return c != 0 ? c : Long.compare(ka.getIssueNumber(), kb.getIssueNumber());
        } catch (IllegalArgumentException e) {
            return a.compareTo(b);
        }
    }
}
