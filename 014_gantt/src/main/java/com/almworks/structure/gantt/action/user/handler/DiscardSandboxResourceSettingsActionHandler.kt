/*
 * Turns a request to discard sandboxed resource settings into a sequence update. It asks the
 * context's sandbox change factory to drop the setting named by the action's field for the already
 * resolved item identity. The factory's output is wrapped as a result marked with low error
 * probability.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.action.data.ProbabilityError
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.toResult
import com.almworks.structure.gantt.action.user.AbstractResourceSettingsUserChange
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.services.Result

class DiscardSandboxResourceSettingsActionHandler
    : AbstractResourceSettingActionHandler<AbstractResourceSettingsUserChange.DiscardResourceSettingsSandboxAction>() {

    // Declares the action class this handler accepts.
    override val actionType = AbstractResourceSettingsUserChange.DiscardResourceSettingsSandboxAction::class

    override suspend fun handle(
        resolvedIdentity: ItemIdentity,
        userAction: AbstractResourceSettingsUserChange.DiscardResourceSettingsSandboxAction,
        context: UserActionContext<*, *>
    ): Result<SequenceUpdate> {
        return context.sandboxChangeFactory.discardResourceSettings(resolvedIdentity, userAction.field).toResult(ProbabilityError.LOW)
    }
}
