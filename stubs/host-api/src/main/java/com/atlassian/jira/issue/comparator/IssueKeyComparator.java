/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.comparator;

import com.atlassian.jira.issue.IssueKey;
import java.util.Comparator;

/** Orders issue keys by project key, then by number. */
public class IssueKeyComparator implements Comparator<String> {
    public static final Comparator<String> COMPARATOR = new IssueKeyComparator();

    public int compare(String a, String b) {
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
