/*
 * Resolves resource values against Jira custom fields and select options: it reports a spec's
 * field type, turns option ids into display keys, checks that a typed value belongs to the spec's
 * field, and finds options by name. The field checks and the name lookup read the spec's "fieldId"
 * parameter, so a spec without a usable id gets no custom field id. Options are read through the
 * OptionsManager on each call, and nothing is kept between calls.
 */
package com.almworks.structure.gantt.resources

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.GanttUtils
import com.almworks.structure.gantt.config.IssueFieldAttributeRegistry
import com.almworks.structure.gantt.config.ResourceUtilityService
import com.atlassian.jira.issue.customfields.manager.OptionsManager
import com.atlassian.jira.user.util.UserManager

private const val UNDEFINED = "Undefined"

class ServerResourceUtilityService(
    private val attributeRegistry: IssueFieldAttributeRegistry, private val optionsManager: OptionsManager,
    private val userManager: UserManager
) : ResourceUtilityService {
    /**
     * Falls back to UNDEFINED both when the registry has no field for the spec and when GanttUtils
     * gives no type for the field.
     */
    override fun getFieldType(spec: AttributeSpec<*>): String = attributeRegistry.getField(spec)?.let { GanttUtils.getFieldType(it) ?: UNDEFINED } ?: UNDEFINED

    /**
     * For option types the key is parsed as an option id and the option's value is returned, with
     * null for an unparsable id or an unknown option; other types return the stored key unchanged.
     */
    fun getResourceKey(typedValue: TypedResourceValue): String? {
        return when (typedValue.type) {
            "option" -> toOptionId(typedValue)?.let { optionsManager.findByOptionId(it)?.value }
            "option-with-child" -> toOptionId(typedValue)?.let { optionsManager.findByOptionId(it) }?.let {
                val option = it
                val parentOption = option.parentOption
                // A child option is shown with its parent, so parent "Europe" and child "Paris"
                // give "Europe - Paris".
                if (parentOption != null) "${parentOption.value} - ${option.value}"
                else option.value
            }
            else -> typedValue.resourceKey
        }
    }

    override fun isSpecAndResourceValueMatched(spec: AttributeSpec<*>, typedValue: TypedResourceValue): Boolean {
        // The types must be equal before the option check runs.
        return getFieldType(spec) == typedValue.type && isValidValue(spec, typedValue)
    }

    private fun isValidValue(
        spec: AttributeSpec<*>,
        value: TypedResourceValue
    ) = when (value.type) {
        "option", "option-with-child" -> {
            val id = toOptionId(value)
            // A missing, non-numeric or -1 id counts as valid, since -1 is the default value id
            // the converter also treats specially.
            if (id == null || id == -1L) true
            else {
                val customFieldId = getCustomFieldId(spec)
                // Valid only when the option exists and belongs to the same custom field as the
                // spec.
                optionsManager.findByOptionId(id)?.takeIf { it.relatedCustomField.fieldId == customFieldId } != null
            }
        }
        else -> true
    }

    private fun toOptionId(typedValue: TypedResourceValue) = typedValue.resourceKey?.toLongOrNull()

    override fun resolveItemIdentity(resourceKey: String?): ItemIdentity? {
        return userManager.toResource(resourceKey)
    }

    fun resolveOptionValue(optionId: Long): String? {
        val option = optionsManager.findByOptionId(optionId)
        return option?.value
    }

    override fun resolveOptionId(spec: AttributeSpec<*>, optionName: String): Long? {
        val customFieldId = getCustomFieldId(spec) ?: return null
        // Several options may share a name, so only the first one tied to the spec's custom field
        // is taken.
        val option = optionsManager.findByOptionValue(optionName).firstOrNull {
            it.relatedCustomField.fieldId == customFieldId
        }
        return option?.optionId
    }

    companion object {
        private fun getCustomFieldId(spec: AttributeSpec<*>): String? {
            val fieldId = spec.params.getLong("fieldId")
            // A zero fieldId means no custom field, so resolveOptionId returns null and the option
            // check compares against null.
            if (fieldId == 0L) return null
            val customFieldId = GanttUtils.customFieldId(fieldId)
            return customFieldId
        }
    }
}
