/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields;

public interface TimeTrackingSystemField extends OrderableField {
    /** The field's value in a field values holder: the two estimates as the user sees them. */
    interface TimeTrackingValue {
        String getOriginalEstimateDisplayValue();
        String getRemainingEstimateDisplayValue();
    }
}
