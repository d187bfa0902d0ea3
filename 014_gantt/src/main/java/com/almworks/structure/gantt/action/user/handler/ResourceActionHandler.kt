/*
 * Turns a resource change user action into a sequence update. In sandbox mode it builds an
 * internal resource-id change, and otherwise an external resource change. Either way it adds an
 * unignore conflict change for the same row.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.data.BarAttributeChange
import com.almworks.structure.gantt.action.data.ProbabilityError
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.toResult
import com.almworks.structure.gantt.action.user.ResourceChangeAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.services.Result

internal class ResourceActionHandler : UserActionHandler<ResourceChangeAction> {
    override val actionType = ResourceChangeAction::class

    override suspend fun handle(userAction: ResourceChangeAction, context: UserActionContext<*, *>): Result<SequenceUpdate> {
        val (rowId, resourceId) = userAction
        val change: BarAttributeChange? = if (context.isSandbox) {
            // An empty resourceId is passed as null to the internal factory.
            context.internalChangeFactory.resourceIdChange(rowId, resourceId.ifEmpty { null })
        } else {
            // The external factory gets resourceId unchanged, even when it is empty.
            context.externalChangeFactory.resourceChange(rowId, resourceId)
        }
        // listOfNotNull drops whichever change is null, so the update may hold two, one or no
        // changes. It is wrapped with ProbabilityError.MODERATE.
        return listOfNotNull(change, context.conflictChangeFactory.unignore(rowId)).toResult(ProbabilityError.MODERATE)
    }
}
