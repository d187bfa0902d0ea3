/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.event.issue.field;

/** Something happened to a custom field. */
public abstract class AbstractCustomFieldEvent {
    private final Long myCustomFieldId;

    protected AbstractCustomFieldEvent(Long customFieldId) {
        myCustomFieldId = customFieldId;
    }

    public Long getCustomFieldId() { return myCustomFieldId; }
}
