/* Stand-in for a class of the issue tracker's roadmaps add-on (no registry serves it): the parent link field's service, the member the main plug-in calls by reflection. */
package com.atlassian.rm.jpo.customfields.parent;

import com.atlassian.jira.issue.CustomFieldManager;
import com.atlassian.jira.issue.fields.CustomField;

import java.util.Optional;

/** The add-on's parent link custom field, as the host's custom field manager holds it. */
public class DefaultParentCustomFieldService {
    private final CustomFieldManager customFields;
    private final long fieldId;

    public DefaultParentCustomFieldService(CustomFieldManager customFields, long fieldId) {
        this.customFields = customFields;
        this.fieldId = fieldId;
    }

    public Optional<CustomField> getParentCustomField() {
        return Optional.ofNullable(customFields.getCustomFieldObject(fieldId));
    }
}
