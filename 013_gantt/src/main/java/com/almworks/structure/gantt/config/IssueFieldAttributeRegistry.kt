package com.almworks.structure.gantt.config

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.commons.util.AttributeUtil
import com.almworks.structure.commons.util.JiraFieldUtils
import com.atlassian.jira.issue.CustomFieldManager
import com.atlassian.jira.issue.fields.CustomField
import com.atlassian.jira.issue.fields.Field
import com.atlassian.jira.issue.fields.FieldManager

/**
 * The issue fields behind attribute specs: a custom field's spec ("customfield" with its "fieldId") or a system
 * field's spec (the field's id). Specs of other attributes (formulas, sums) have no field.
 */
class IssueFieldAttributeRegistry(
    private val fieldManager: FieldManager,
    private val customFieldManager: CustomFieldManager
) : AttributeSpecValidator {

    fun getField(spec: AttributeSpec<*>?): Field? {
        if (spec == null) return null
        if (spec.id == AttributeUtil.CUSTOMFIELD) {
            // A field id of zero or below is not looked up and gives no field.
            val fieldId = spec.params.getLong(AttributeUtil.CUSTOMFIELD_FIELD_ID)
            return if (fieldId > 0) customFieldManager.getCustomFieldObject(fieldId) else null
        }
        // Any other spec id is looked up as a system field id, as it stands.
        return fieldManager.getField(spec.id)
    }

    /**
     * Whether the spec's field holds a date without a time of day (the due date, date-picker custom fields).
     */
    fun isDateSpec(spec: AttributeSpec<*>?): Boolean {
        val field = getField(spec) ?: return false
        // A custom field counts only when its schema type is "date". Of the system fields, only
        // the due date counts.
        return if (field is CustomField) field.jsonSchema?.type == "date" else field.id == "duedate"
    }

    /**
     * A field spec is valid when its field exists; specs of other attributes are not checked here.
     */
    override fun isValidConfigurableSpec(id: String?, params: SpecParams?): Boolean {
        // With no id or params there is nothing to check, so the spec passes.
        if (id == null || params == null) return true
        if (id == AttributeUtil.CUSTOMFIELD) return fieldExists(AttributeSpec(id, ValueFormat.ANY, params))
        return true
    }

    override fun fieldExists(spec: AttributeSpec<*>?): Boolean = getField(spec) != null

    /**
     * False when the spec has no field.
     */
    override fun isRankSpec(spec: AttributeSpec<*>?): Boolean = getField(spec)?.let { JiraFieldUtils.isAgileRankField(it) } ?: false
}
