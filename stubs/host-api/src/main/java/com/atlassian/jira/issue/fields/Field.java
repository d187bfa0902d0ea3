/* Stand-in for the issue-tracker host API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields;

/** Fields sort by name, ignoring case (lists of fields are sorted so). */
public interface Field extends Comparable {
  String getId();
  String getName();
    String getNameKey();

  @Override
  default int compareTo(Object o) {
    String other = o instanceof Field ? ((Field) o).getName() : null;
    String name = getName();
    if (name == null || other == null) return name == null ? (other == null ? 0 : 1) : -1;
    return String.CASE_INSENSITIVE_ORDER.compare(name, other);
  }
}
