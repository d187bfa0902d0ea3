/*
 * Checks the resource id carried by a resource-settings user change before passing it on. handle
 * parses resourceItemId into an ItemIdentity and hands it to the abstract overload, so subclasses
 * only ever receive a parsed identity.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.AbstractResourceSettingsUserChange
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.Result.ErrorType.UPDATE_FAILURE
import java.text.ParseException

abstract class AbstractResourceSettingActionHandler<T : AbstractResourceSettingsUserChange> : UserActionHandler<T> {

    protected val logger = createLogger(this)

    override suspend fun handle(userAction: T, context: UserActionContext<*, *>): Result<SequenceUpdate> {
        // A ParseException is logged at debug level with the raw id and ends the action with
        // UPDATE_FAILURE; the overload is not called.
        val resolvedIdentity = try {
            ItemIdentity.parse(userAction.resourceItemId)
        } catch (ex: ParseException) {
            logger.debug("Invalid resourceItemId: ${userAction.resourceItemId}", ex)
            return Result.fail(UPDATE_FAILURE, "s.gantt.resource.invalid")
        }

        return handle(resolvedIdentity, userAction, context)
    }

    abstract suspend fun handle(
        resolvedIdentity: ItemIdentity,
        userAction: T,
        context: UserActionContext<*, *>
    ): Result<SequenceUpdate>
}
