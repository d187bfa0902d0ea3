/*
 * Discards all sandboxed resource settings for one resource identity. The identity arrives already
 * resolved through AbstractResourceSettingActionHandler. Its sandbox flags are read from the
 * context's resource settings provider, and the sandbox change factory turns the identity and
 * flags into a discard, which is wrapped as a result with low probability error.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.jira.structure.api.item.ItemIdentity
import com.almworks.structure.gantt.action.data.ProbabilityError
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.toResult
import com.almworks.structure.gantt.action.user.AbstractResourceSettingsUserChange
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.services.Result

class DiscardSandboxAllResourceSettingsActionHandler :
        AbstractResourceSettingActionHandler<AbstractResourceSettingsUserChange.DiscardAllResourceSettingsSandboxAction>() {
    override val actionType = AbstractResourceSettingsUserChange.DiscardAllResourceSettingsSandboxAction::class

    override suspend fun handle(
            resolvedIdentity: ItemIdentity,
            userAction: AbstractResourceSettingsUserChange.DiscardAllResourceSettingsSandboxAction,
            context: UserActionContext<*, *>
    ): Result<SequenceUpdate> {
        // Flags are looked up by the resolved identity rather than anything on the action, so the
        // lookup and the discard below refer to the same item.
        val sandboxFlags = context.resourceSettingsProvider.getResourceSandboxFlags(resolvedIdentity)
        return context.sandboxChangeFactory.discardResourceSettings(resolvedIdentity, sandboxFlags)
                .toResult(ProbabilityError.LOW)
    }
}
