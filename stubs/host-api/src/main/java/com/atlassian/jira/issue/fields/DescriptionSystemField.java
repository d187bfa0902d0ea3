/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields;

public interface DescriptionSystemField extends OrderableField {
    /** The description's default value per field configuration; none configured here. */
    default DefaultValueOperations<String> getDefaultValueOperations() {
        return null;
    }
}
