/*
 * Applies a work calendar change to a resource item that is already resolved. A non-null calendar
 * id must be known to the injected WorkCalendarProvider, or the handler returns a localized
 * UPDATE_FAILURE without building a change.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.toResult
import com.almworks.structure.gantt.action.user.AbstractResourceSettingsUserChange.ResourceCalendarChangeAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.calendar.WorkCalendarProvider
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.services.Result

internal class ResourceCalendarChangeActionHandler(val workCalendarProvider: WorkCalendarProvider)
    : AbstractResourceSettingActionHandler<ResourceCalendarChangeAction>() {
    override val actionType = ResourceCalendarChangeAction::class

    override suspend fun handle(resolvedIdentity: ItemIdentity, userAction: ResourceCalendarChangeAction, context: UserActionContext<*, *>): Result<SequenceUpdate> {
        // The action's first component is unused, because the item arrives as resolvedIdentity.
        val (_, calendarId) = userAction
        // A null calendarId skips this lookup and goes straight to the change factory.
        if (calendarId != null && workCalendarProvider.getCalendar(calendarId) == null) {
            logger.debug { "Calendar is invalid: itemId: $resolvedIdentity, calendarId: $calendarId" }
            return Result.fail(Result.ErrorType.UPDATE_FAILURE, context.i18n.getText("s.gantt.calendar.invalid"))
        }

        // The calendarId, which may be null, is forwarded unchanged to the internal change
        // factory.
        return context.internalChangeFactory.resourceCalendar(resolvedIdentity, calendarId).toResult()
    }
}
