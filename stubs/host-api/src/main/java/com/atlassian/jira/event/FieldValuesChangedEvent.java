/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event;

import com.atlassian.jira.issue.Issue;
import java.util.Map;

/** Field values of an issue were changed. */
public class FieldValuesChangedEvent {
    private final Issue myIssue;
    private final Map<String, Object> myModifiedFields;
    private final boolean myNewIssue;

    public FieldValuesChangedEvent(Issue issue, Map<String, Object> modifiedFields, boolean newIssue) {
        myIssue = issue;
        myModifiedFields = modifiedFields;
        myNewIssue = newIssue;
    }

    public Issue getIssue() { return myIssue; }
    public Map<String, Object> getModifiedFields() { return myModifiedFields; }
    public boolean isNewIssue() { return myNewIssue; }
}
