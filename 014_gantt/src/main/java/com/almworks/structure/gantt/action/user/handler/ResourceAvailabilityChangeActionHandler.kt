/*
 * Validates and applies a resource availability change for a resource item that is already
 * resolved. parseAvailability runs ResourceRequestHelper with check callbacks that collect failure
 * messages into a local list. A null parse result, or any collected message, becomes an
 * UPDATE_FAILURE result carrying those messages. Only a clean parse reaches the internal change
 * factory.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.toResult
import com.almworks.structure.gantt.action.user.AbstractResourceSettingsUserChange.ResourceAvailabilityChangeAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.resources.ResourceAvailability
import com.almworks.structure.gantt.rest.data.resources.ResourceRequestHelper
import com.almworks.structure.gantt.rest.data.resources.RestResourceAvailability
import com.almworks.structure.gantt.services.Result

internal class ResourceAvailabilityChangeActionHandler
    : AbstractResourceSettingActionHandler<ResourceAvailabilityChangeAction>() {
    override val actionType = ResourceAvailabilityChangeAction::class

    @Suppress("UNCHECKED_CAST")
    override suspend fun handle(resolvedIdentity: ItemIdentity, userAction: ResourceAvailabilityChangeAction,
                                context: UserActionContext<*, *>): Result<SequenceUpdate> {
        val availability = parseAvailability(userAction.availability,  context.i18n)
        // The failed parse result is returned as is, with its messages. The suppression on handle
        // covers this unchecked cast.
        if (!availability.isValid) return availability as Result<SequenceUpdate>
        // A parsed availability with no entries is passed as null, the same as a missing one.
        val change = context.internalChangeFactory.resourceAvailability(resolvedIdentity, availability.result?.takeIf { it.entries.isNotEmpty() })
        return change.toResult()
    }

    private fun parseAvailability(availability: RestResourceAvailability?, i18n: I18n): Result<ResourceAvailability> {
        val resourceRequestErrors = mutableListOf<String>()
        // Both callbacks record the message only when the expression is false. checkField ignores
        // its field argument, and a null message is stored as an empty string.
        val availabilityFromRequest = ResourceRequestHelper(i18n,
            check = { expression, message -> if (!expression) resourceRequestErrors.add(message ?: "") },
            checkField = { expression, _, message -> if (!expression) resourceRequestErrors.add(message ?: "") })
                .parseAvailability(availability)
        // Both conditions are needed, because the helper can return a value and still have
        // recorded failed checks.
        return if (availabilityFromRequest != null && resourceRequestErrors.isEmpty()) {
            Result.success(availabilityFromRequest)
        } else {
            logger.debug { "Could not to parse availability: $availability" }
            // If parsing returned null without recording any failed check, the failure carries no
            // messages.
            Result.fail(Result.ErrorType.UPDATE_FAILURE, *resourceRequestErrors.toTypedArray())
        }
    }
}
