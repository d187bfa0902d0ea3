/*
 * Builds the change objects that a Gantt edit is turned into for one row: sprint, plain field,
 * scheduling date and resource edits. Each row is first checked for being a planning task. Those
 * rows get their changes from the context's planning-task factory, and all other rows get Jira
 * issue change objects. For resource edits on issues, the class of change depends on the type of
 * the configured resource field.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.item.CoreIdentities
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.action.GanttAttribute
import com.almworks.structure.gantt.action.ServerUserActionContext
import com.almworks.structure.gantt.config.SchedulingField
import com.almworks.structure.gantt.exception.GanttException
import com.atlassian.jira.user.util.UserManager
import java.time.ZoneId
import java.time.ZonedDateTime

class JiraChangeFactory(
    val context: ServerUserActionContext,
    val userManager: UserManager
) : ExternalChangeFactory {

    /** A planning task's row: its fields are written through the planning-task changes, not the issue's. */
    private fun isPlanningTask(rowId: Long): Boolean =
        CoreIdentities.isPlanningTask(context.itemIdResolver.fromGanttItem(context.itemIdResolver.toGanttItem(rowId)))

    /**
     * Planning-task rows get a sprint-id change from the planning-task factory, and other rows get
     * a Jira sprint change with the same ids.
     */
    override suspend fun sprintChange(rowId: Long, sprintId: Long): BarAttributeChange =
        if (isPlanningTask(rowId)) context.planningTaskChangeFactory.sprintIdChange(rowId, sprintId)
        else JiraSprintChange(rowId, sprintId)

    override suspend fun fieldChange(
        rowId: Long,
        spec: AttributeSpec<*>,
        value: String?,
        ganttAttribute: GanttAttribute
    ): SetJiraFieldChange =
        SetJiraFieldChange(rowId, spec, value, ganttAttribute)

    /**
     * For a planning task, the date is passed on as epoch milliseconds, and a null date stays
     * null. The resource zone and Gantt attribute are used only by the Jira scheduling change.
     */
    override suspend fun schedulingFieldChange(
        rowId: Long,
        schedulingField: SchedulingField,
        dateTime: ZonedDateTime?,
        resourceZone: ZoneId,
        ganttAttribute: GanttAttribute
    ): BarAttributeChange =
        if (isPlanningTask(rowId)) context.planningTaskChangeFactory.schedulingDateChange(rowId, schedulingField, dateTime?.toInstant()?.toEpochMilli())
        else SetJiraSchedulingFieldChange(rowId, schedulingField, dateTime, resourceZone, ganttAttribute)

    /**
     * Planning-task rows take the raw resource id as a user change, without reading the resource
     * field configuration.
     */
    override suspend fun resourceChange(rowId: Long, resourceId: String): BarAttributeChange {
        if (isPlanningTask(rowId)) return context.planningTaskChangeFactory.userChange(rowId, resourceId)
        val params = context.config.getParams(rowId)
        // The resource field comes from the row's Gantt config, and an issue row with no
        // resourcesSpec fails with a GanttException.
        val spec = params.getAttribute("resourcesSpec")
            ?: throw GanttException("Resource is not configured")
        // The field type decides how the resource id string is read: as a user key, a numeric
        // option id or a raw field value.
        val fieldType = context.resourceUtilityService.getFieldType(spec)
        return when {
            // The id is parsed as an item identity, and its string id is used as the user key. A
            // blank id and an unknown key both give an empty assignee name.
            fieldType == "user" -> when {
                // a blank resource id means no user
                resourceId.trim().isEmpty() -> null
                else -> userManager.getUserByKey(ItemIdentity.parse(resourceId).stringId)
            }?.name.orEmpty().let { name -> SetJiraAssigneeChange(rowId, spec, name) }

            // A non-numeric resource id gives a null option id here rather than an error.
            fieldType == "option-with-child" -> SetJiraCascadeSelectChange(
                rowId, spec, resourceId.toLongOrNull(), GanttAttribute.RESOURCE
            )

            else -> SetJiraFieldChange(rowId, spec, resourceId, GanttAttribute.RESOURCE)
        }
    }
}
