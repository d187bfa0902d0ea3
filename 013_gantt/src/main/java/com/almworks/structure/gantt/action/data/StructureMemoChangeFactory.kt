/*
 * Builds memo bar attribute changes for a row. Due date and estimate changes pass their arguments
 * straight through. An assignee change first reads the row's slice params from the context to
 * learn the resource field type. For "user" fields it turns the incoming id into a user key
 * through the user manager; other field types keep the raw resource id.
 */
package com.almworks.structure.gantt.action.data

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.action.ServerUserActionContext
import com.almworks.structure.gantt.exception.GanttException
import com.atlassian.jira.user.util.UserManager

class StructureMemoChangeFactory(val context: ServerUserActionContext, val userManager: UserManager) :
    MemoChangeFactory {

    override suspend fun dueDateChange(rowId: Long, value: Long?): BarAttributeChange {
        return MemoDueDateChange(rowId, value)
    }

    override suspend fun assigneeChange(rowId: Long, resourceId: String?): BarAttributeChange {
        val sliceParams = context.config.getParams(rowId)
        // A row whose params lack the resourcesSpec attribute cannot take an assignee change, and
        // the call fails with GanttException.
        val resourcesSpecAttr = sliceParams.getAttribute("resourcesSpec")
            ?: throw GanttException("Resource is not configured")
        val resourcesSpec = resourcesSpecAttr as AttributeSpec<String>
        val fixedResourceKey = if (context.resourceUtilityService.getFieldType(resourcesSpec) == "user") {
            // A null, empty or whitespace-only id clears the assignee, and an id whose key matches
            // no user also yields null.
            if (resourceId?.trim().isNullOrEmpty()) {
                null
            } else {
                userManager.getUserByKey(ItemIdentity.parse(resourceId).stringId)?.key
            }
        } else {
            // For non-user resource fields the id is written as given, including null or blank
            // values.
            resourceId
        }
        return MemoAssigneeChange(rowId, fixedResourceKey)
    }

    override suspend fun originalAndRemainingEstimateChange(
        rowId: Long,
        hasOriginalEstimateChange: Boolean,
        originalEstimateChange: Long?,
        hasRemainingEstimateChange: Boolean,
        remainingEstimateChange: Long?
    ): MemoOriginalAndRemainingEstimateChange {
        return MemoOriginalAndRemainingEstimateChange(
            rowId, hasOriginalEstimateChange, originalEstimateChange,
            hasRemainingEstimateChange, remainingEstimateChange
        )
    }
}
