/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields;

public interface OriginalEstimateSystemField extends OrderableField, NavigableField {
}
