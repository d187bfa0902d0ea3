/*
 * Turns edits to a row's bar into planning task change objects, picking for each the field writer
 * that fits its attribute spec. Specs whose id is "customfield" resolve the Jira custom field
 * through their fieldId param and wrap it in a type-specific custom field updater. Every other
 * spec is looked up in fixed tables of built-in fields, which reject unknown ids. Resource changes
 * first read the row's slice params to learn whether resources are users or plain text, and sprint
 * changes resolve the sprint through the agile integration.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.jira.structure.api.util.I18nText
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.commons.agile.SprintServicesWrapper
import com.almworks.structure.gantt.action.ServerUserActionContext
import com.almworks.structure.gantt.config.SchedulingField
import com.almworks.structure.gantt.exception.GanttException
import com.atlassian.jira.issue.CustomFieldManager
import com.atlassian.jira.issue.fields.CustomField
import java.time.Instant
import java.time.ZoneId
import java.util.Date

class StructurePlanningTaskChangeFactory(
    val context: ServerUserActionContext,
    private val customFieldManager: CustomFieldManager,
    private val jiraAgile: GreenHopperIntegration
) : PlanningTaskChangeFactory {

    /**
     * Date-only fields get a LocalDate taken from the epoch millis in the server's default zone,
     * while date-time custom fields get a java.util.Date for the same instant; a null value passes
     * through as null in both cases.
     */
    override fun schedulingDateChange(rowId: Long, schedulingField: SchedulingField, valueToWrite: Long?): BarAttributeChange {
        val spec = schedulingField.spec
        return if (spec != null && "customfield" == spec.id) {
            val customField = getCustomField(spec)
            if (schedulingField.isDateOnly) {
                // Example: 0 ms becomes 1970-01-01 in a UTC zone but 1969-12-31 in a zone behind
                // UTC, so the day written depends on the JVM zone.
                val date = valueToWrite?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate() }
                val fieldType = PlanningTaskField.CustomFieldType(CustomFieldUpdater.CustomFieldLocalDateUpdater(customField))
                PlanningSchedulingDateTaskChange(rowId, fieldType, date)
            } else {
                val fieldType = PlanningTaskField.CustomFieldType(CustomFieldUpdater.CustomFieldDateTimeUpdater(customField))
                val date = valueToWrite?.let { Date(it) }
                PlanningTaskSchedulingDateTimeChange(rowId, fieldType, date)
            }
        } else {
            // Non-custom specs, a null spec included, must be in the date-only table, which holds
            // only the due date; anything else throws.
            val fieldType = PLANNING_TASK_LOCAL_DATE_FIELDS.getPlanningTaskFieldType(spec)
            val date = valueToWrite?.let { Instant.ofEpochMilli(it).atZone(ZoneId.systemDefault()).toLocalDate() }
            PlanningSchedulingDateTaskChange(rowId, fieldType, date)
        }
    }

    /**
     * Number and string changes follow the same split: a custom field gets its own updater, while
     * a built-in id must appear in the matching table or a GanttException is raised.
     */
    override fun numberChange(rowId: Long, spec: AttributeSpec<Number>, valueToWrite: Double?): BarAttributeChange =
        if ("customfield" == spec.id) {
            val fieldType = PlanningTaskField.CustomFieldType(CustomFieldUpdater.CustomFieldNumberUpdater(getCustomField(spec)))
            PlanningTaskNumberChange(rowId, fieldType, valueToWrite)
        } else {
            val fieldType = PLANNING_TASK_NUMBER_FIELDS.getPlanningTaskFieldType(spec)
            PlanningTaskNumberChange(rowId, fieldType, valueToWrite)
        }

    override fun stringChange(rowId: Long, spec: AttributeSpec<String>, valueToWrite: String?): BarAttributeChange =
        if ("customfield" == spec.id) {
            val fieldType = PlanningTaskField.CustomFieldType(CustomFieldUpdater.CustomFieldStringUpdater(getCustomField(spec)))
            PlanningTaskStringChange(rowId, fieldType, valueToWrite)
        } else {
            val fieldType = PLANNING_TASK_STRING_FIELDS.getPlanningTaskFieldType(spec)
            PlanningTaskStringChange(rowId, fieldType, valueToWrite)
        }

    override fun userChange(rowId: Long, resource: String?): BarAttributeChange {
        val sliceParams = context.config.getParams(rowId)
        val resourcesSpecAttr =
            sliceParams.getAttribute("resourcesSpec") ?: throw GanttException("Resource is not configured")
        val resourcesSpec = resourcesSpecAttr as AttributeSpec<String>
        val fieldType = context.resourceUtilityService.getFieldType(resourcesSpec)
        // The resource field type decides the change class: user fields produce a user change, and
        // other types write the resource text unchanged.
        if (fieldType == "user") {
            // Blank resources mean no user. Otherwise the parsed id's string form is looked up by
            // key, and an unknown key also gives null.
            val user = resource?.let { if (it.trim().isEmpty()) null else context.userManager.getUserByKey(ItemIdentity.parse(resource).stringId) }
            return if ("customfield" == resourcesSpec.id) {
                val fieldUpdater = PlanningTaskField.CustomFieldType(CustomFieldUpdater.CustomFieldUserUpdater(getCustomField(resourcesSpec)))
                PlanningResourceTaskChange(rowId, fieldUpdater, user)
            } else {
                val fieldUpdater = PLANNING_TASK_USER_FIELDS.getPlanningTaskFieldType(resourcesSpec)
                PlanningResourceTaskChange(rowId, fieldUpdater, user)
            }
        } else {
            return if ("customfield" == resourcesSpec.id) {
                val fieldUpdater = PlanningTaskField.CustomFieldType(CustomFieldUpdater.CustomFieldStringUpdater(getCustomField(resourcesSpec)))
                PlanningTaskStringChange(rowId, fieldUpdater, resource)
            } else {
                val fieldUpdater = PLANNING_TASK_STRING_FIELDS.getPlanningTaskFieldType(resourcesSpec)
                PlanningTaskStringChange(rowId, fieldUpdater, resource)
            }
        }
    }

    override fun sprintIdChange(rowId: Long, sprintId: Long?): BarAttributeChange {
        val sprintServicesWrapper: SprintServicesWrapper = jiraAgile.sprintServicesWrapper
        // A null sprint id leaves the sprint null. A non-null id with no matching sprint throws
        // rather than clearing the field.
        val sprint = sprintId?.let {
            sprintServicesWrapper.getSprint(sprintId)
                ?: throw GanttException(I18nText("s.gantt.update.sprint.not-found"))
        }
        return PlanningTaskSprintChange(rowId, PlanningTaskField.SprintFieldType, sprint)
    }

    override fun originalAndRemainingEstimateChange(
        rowId: Long,
        hasOriginalEstimateChange: Boolean,
        originalEstimateChange: Long?,
        hasRemainingEstimateChange: Boolean,
        remainingEstimateChange: Long?
    ): BarAttributeChange {
        return PlanningTaskOriginalAndRemainingEstimateChange(
            rowId, hasOriginalEstimateChange, originalEstimateChange,
            hasRemainingEstimateChange, remainingEstimateChange
        )
    }

    /**
     * A missing or zero fieldId and an id unknown to the custom field manager both end in
     * GanttException, so callers never receive a null field.
     */
    private fun getCustomField(spec: AttributeSpec<*>): CustomField {
        // A field id of 0 is treated as missing
        val fieldId = spec.params.getLong("fieldId")
            .takeIf { it != 0L }
        if (fieldId != null) {
            val customField = customFieldManager.getCustomFieldObject(fieldId)
            return customField ?: throw GanttException("Custom field with id=${fieldId} doesn't exist")
        } else {
            throw GanttException("Wrong spec format, fieldId param is missed")
        }
    }

    /**
     * Looks up the spec id in the receiving table; a null spec and an id absent from the table
     * both fail with "Field ... is not supported".
     */
    private fun <T> Map<String, PlanningTaskField<T>>.getPlanningTaskFieldType(spec: AttributeSpec<*>?): PlanningTaskField<T> {
        return this[spec?.id] ?: throw GanttException("Field ${spec?.id} is not supported")
    }
}
