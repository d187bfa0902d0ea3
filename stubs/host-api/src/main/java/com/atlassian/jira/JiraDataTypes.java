/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira;

import com.atlassian.jira.issue.Issue;
import java.util.Collection;
import java.util.Collections;

public final class JiraDataTypes {
    public static final JiraDataType ISSUE = ofType(Issue.class);
    public static final JiraDataType ALL = ofType(Object.class);

    private JiraDataTypes() {
    }

    private static JiraDataType ofType(Class<?> type) {
        return new JiraDataType() {
            public Collection<String> asStrings() {
                return Collections.singleton(type.getName());
            }

            public boolean matches(JiraDataType other) {
                return other == this || other == ALL || this == ALL;
            }
        };
    }
}
