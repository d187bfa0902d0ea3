/* Stand-in for the issue-tracker host's API (no registry serves it): only the members that the project calls. */
package com.atlassian.jira.issue.fields;

public interface FieldManager {
    java.util.Set<NavigableField> getAvailableNavigableFields(com.atlassian.jira.user.ApplicationUser user) throws FieldException;
    /** All navigable fields in the system, whoever can see them. */
    java.util.Set<NavigableField> getAllAvailableNavigableFields() throws FieldException;

    default ConfigurableField getConfigurableField(String id) {
    return null;
    }

    /**
     * This stub gives null for every id, unlike the host, which finds the field.
     */
    default Field getField(String id) {
    return null;
    }

    default java.util.Set<NavigableField> getNavigableFields() {
    return java.util.Collections.emptySet();
    }

    default OrderableField getOrderableField(String id) {
    Field field = getField(id);
    return field instanceof OrderableField ? (OrderableField) field : null;
    }

    /** Custom field ids have the form customfield_NNNNN. */
    default boolean isCustomFieldId(String id) {
    return id != null && id.startsWith("customfield_");
    }

    default CustomField getCustomField(String id) {
    Field field = getField(id);
    return field instanceof CustomField ? (CustomField) field : null;
    }

    /** A field is hidden from a user when it is not among the navigable fields available to that user. */
    default boolean isFieldHidden(com.atlassian.jira.user.ApplicationUser user, Field field) {
    try {
        return getAvailableNavigableFields(user).stream().noneMatch(f -> f.getId().equals(field.getId()));
    } catch (FieldException e) {
        return true;
    }
    }

    default boolean isCustomField(Field field) {
    return field instanceof CustomField;
    }
}
