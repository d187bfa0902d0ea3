/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields;

public interface FieldManager {
    java.util.Set<NavigableField> getAvailableNavigableFields(com.atlassian.jira.user.ApplicationUser user) throws FieldException;
    /** All navigable fields in the system, whoever can see them. */
    java.util.Set<NavigableField> getAllAvailableNavigableFields() throws FieldException;
    /** The field with this id, or null. */
    Field getField(String id);
}
