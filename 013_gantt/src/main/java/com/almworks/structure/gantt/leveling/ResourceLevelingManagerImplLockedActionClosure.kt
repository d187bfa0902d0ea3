package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.structure.gantt.action.data.GanttEffect
import com.almworks.structure.gantt.action.data.GanttEffectContext
import com.atlassian.jira.user.ApplicationUser

/**
 * An effect that runs its code under the gantt's leveling lock, as the user who requested the leveling.
 */
class ResourceLevelingManagerImplLockedActionClosure internal constructor(
    private val manager: ResourceLevelingManagerImpl,
    private val ganttId: Long,
    private val user: ApplicationUser,
    private val code: (GanttEffectContext) -> Unit
) : GanttEffect {
    override fun apply(context: GanttEffectContext) {
        // The lock is taken first and the sudo runs inside it, so the code acts as the user only
        // while the gantt is locked.
        manager.locked(ganttId) {
            StructureAuth.sudo<Unit, RuntimeException>(user, false) { code(context) }
        }
    }
}
