/*
 * Handles a user's change to a resource's timezone. A non-null timezone string is checked with
 * ZoneId and replaced by that zone's id. The value is then passed to the context's internal change
 * factory, and the factory's result becomes the sequence update. A null timezone skips the check.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.action.toResult
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.AbstractResourceSettingsUserChange
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.services.Result
import java.time.DateTimeException
import java.time.ZoneId

class ResourceTimezoneChangeActionHandler :
    AbstractResourceSettingActionHandler<AbstractResourceSettingsUserChange.ResourceTimezoneChangeAction>() {
    override val actionType = AbstractResourceSettingsUserChange.ResourceTimezoneChangeAction::class
    override suspend fun handle(
        resolvedIdentity: ItemIdentity,
        userAction: AbstractResourceSettingsUserChange.ResourceTimezoneChangeAction,
        context: UserActionContext<*, *>
    ): Result<SequenceUpdate> {
        val timezone = userAction.timezone?.let {
            try {
                ZoneId.of(userAction.timezone).id
            } catch (ex: DateTimeException) {
                logger.debug("Timezone is invalid: itemId: $resolvedIdentity, userAction.timezone: ${userAction.timezone}", ex)
                // This return leaves handle itself, not just the let block, so an invalid zone
                // creates no change and fails with a localized message.
                return Result.fail(Result.ErrorType.UPDATE_FAILURE, context.i18n.getText("s.gantt.timezone.invalid"))
            }
        }

        // A null timezone goes through to resourceZone unchanged.
        return context.internalChangeFactory.resourceZone(resolvedIdentity, timezone).toResult()
    }
}
