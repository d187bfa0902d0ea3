/*
 * Validates a request to change a resource's default capacity and turns it into a sequence update.
 * The resolved item identity and the capacity taken from the action go to the context's internal
 * change factory, whose answer is converted with toResult, unless the capacity is rejected first.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.action.toResult
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.AbstractResourceSettingsUserChange
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result

class ResourceCapacityChangeActionHandler :
    AbstractResourceSettingActionHandler<AbstractResourceSettingsUserChange.ResourceCapacityChangeAction>() {

    override val actionType = AbstractResourceSettingsUserChange.ResourceCapacityChangeAction::class

    override suspend fun handle(
        resolvedIdentity: ItemIdentity,
        userAction: AbstractResourceSettingsUserChange.ResourceCapacityChangeAction,
        context: UserActionContext<*, *>
    ): Result<SequenceUpdate> {
        val (_, capacity) = userAction
        // A null capacity skips this check and is passed on unchanged. Only a non-null value below
        // 1, such as 0 or -2, fails with the capacity-invalid key, while 1 passes.
        if (capacity != null && capacity < 1) {
            logger.debug { "Capacity is invalid: itemId: $resolvedIdentity, capacity: $capacity" }
            return Result.fail(Result.ErrorType.UPDATE_FAILURE, "s.gantt.capacity.invalid")
        }
        return context.internalChangeFactory.resourceDefaultCapacity(resolvedIdentity, capacity).toResult()
    }
}
