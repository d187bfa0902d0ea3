/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.status.category;

public interface StatusCategory extends Comparable<StatusCategory> {
    /** The key of the category of done statuses. */
    String COMPLETE = "done";

    String getKey();

    default Long getId() {
    return null;
    }

    /**
     * Null here, so all categories compare equal; Jira gives each a sequence.
     */
    default Long getSequence() {
    return null;
    }

    default String getColorName() {
    return null;
    }

    /** Categories are ordered by their sequence (none first). */
    @Override
    default int compareTo(StatusCategory other) {
    return java.util.Comparator.nullsFirst(java.util.Comparator.<Long>naturalOrder()).compare(getSequence(), other.getSequence());
    }

    /** The category's main user-facing name (as written in queries, e.g. "To Do"); null when it has none. */
    default String getPrimaryAlias() {
    return null;
    }
}
