/*
 * Handles a user request to create a dependency between two rows. It checks the lag time, asks the
 * linkable helper to check the dependency, builds a Jira or internal create change, and may add a
 * leveling-delay clear for the target row. All of this is returned as one SequenceUpdate.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.action.clearLevelingDelay
import com.almworks.structure.gantt.action.data.InternalDependencyChange
import com.almworks.structure.gantt.action.data.JiraDependencyChange
import com.almworks.structure.gantt.action.data.ProbabilityError
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.DependencyCreateAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.links.LinkConfigHelper
import com.almworks.structure.gantt.links.LinkableHelper
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.util.then

internal class DependencyCreateActionHandler(
    private val idFactory: GanttIdFactory,
    private val linkableHelper: LinkableHelper
): UserActionHandler<DependencyCreateAction> {

  private val logger = createLogger(this)
  override val actionType = DependencyCreateAction::class

  override suspend fun handle(userAction: DependencyCreateAction, context: UserActionContext<*, *>): Result<SequenceUpdate> {

    // Destructuring follows the action's component order; several of these are Longs, so
    // reordering its properties would swap values without a compile error.
    val (type, sourceRow, targetRow, linkTypeIds, lagTime, isDefaultLagTime) = userAction
    // A failed lag check returns here, before checkDependency runs.
    checkLagTime(isDefaultLagTime, lagTime, logger, context)?.let { return it }
    val idResolver = context.itemIdResolver
    // Null marks the default lag, so no explicit lag is carried in the resolved dependency.
    val alignedLagTime = if (isDefaultLagTime) null else lagTime
    return linkableHelper.checkDependency(context.structureId, sourceRow, targetRow)
      .then {
        // The helper is built per call from the context's config, so each action sees that
        // context's link settings.
        val configHelper = LinkConfigHelper(context.config, idFactory)
        val change = convert(
            resolveDependency(idResolver, linkTypeIds, configHelper, sourceRow, targetRow, type, alignedLagTime),
            external = JiraDependencyChange::Create,
            internal = InternalDependencyChange::Create
        )
        val updateSequence = SequenceUpdate.of(change)

        // A null from clearLevelingDelay leaves the sequence holding only the link change;
        // otherwise the clear is added with LOW probability error.
        clearLevelingDelay(targetRow, context)?.let {
          updateSequence.addChange(it, ProbabilityError.LOW)
        }

        Result.success(updateSequence)
      }
  }

}
