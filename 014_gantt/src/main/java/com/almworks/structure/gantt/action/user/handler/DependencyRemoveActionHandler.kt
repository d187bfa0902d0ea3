/*
 * Turns a dependency-removal user action into a SequenceUpdate. The source and target ids are
 * first passed to linkableHelper.checkDependency for the structure, and the block chained by then
 * builds the update. In that block, a LinkConfigHelper over the context config resolves the
 * dependency into id values, and each value becomes a Jira or internal Remove change. A
 * leveling-delay clear on the target may be added as one extra change.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.action.clearLevelingDelay
import com.almworks.structure.gantt.action.data.InternalDependencyChange
import com.almworks.structure.gantt.action.data.JiraDependencyChange
import com.almworks.structure.gantt.action.data.ProbabilityError
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.DependencyRemoveAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.links.LinkConfigHelper
import com.almworks.structure.gantt.links.LinkableHelper
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.util.then

class DependencyRemoveActionHandler(private val idFactory: GanttIdFactory, private val linkableHelper:
LinkableHelper) : UserActionHandler<DependencyRemoveAction> {
    override val actionType = DependencyRemoveAction::class

    override suspend fun handle(userAction: DependencyRemoveAction, context: UserActionContext<*, *>):
            Result<SequenceUpdate> {
        // Destructuring is positional, so the components are taken in order as dependency type,
        // source id, target id and link type ids; reordering the action's components would
        // silently swap them.
        val (type, sId, tId, linkTypeIds) = userAction
        val idResolver = context.itemIdResolver
        val structureId = context.structureId

        return linkableHelper.checkDependency(structureId, sId, tId).then {
            val linkHelper = LinkConfigHelper(context.config, idFactory)
            val idValues = resolveDependency(idResolver, linkTypeIds, linkHelper, sId, tId, type, null)

            // convert receives both Remove constructors, so each resolved id value can become
            // either a Jira link removal or an internal dependency removal.
            val seq = SequenceUpdate.of(convert(idValues, JiraDependencyChange::Remove, InternalDependencyChange::Remove))

            // Only the target's leveling delay is touched, and only when clearLevelingDelay yields
            // a change; that change is appended with low probability error, otherwise the sequence
            // holds just the removals.
            clearLevelingDelay(tId, context)?.let { seq.addChange(it, ProbabilityError.LOW) }
            Result.success(seq)
        }
    }

}
