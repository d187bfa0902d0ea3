/*
 * Turns a user's edit of a dependency between two rows into a sequence update that removes the old
 * dependency and creates the new one. The lag time is checked first, then the source and target
 * rows are checked through LinkableHelper. Old and new dependencies are resolved with one shared
 * LinkConfigHelper, and each is converted using a Jira-change factory and an internal-change
 * factory. A leveling-delay change for the target row may be added last.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.action.clearLevelingDelay
import com.almworks.structure.gantt.action.data.InternalDependencyChange
import com.almworks.structure.gantt.action.data.JiraDependencyChange
import com.almworks.structure.gantt.action.data.ProbabilityError
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.DependencyEditAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.links.LinkConfigHelper
import com.almworks.structure.gantt.links.LinkableHelper
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.util.then

class DependencyEditActionHandler(
    private val idFactory: GanttIdFactory,
    private val linkableHelper: LinkableHelper
) : UserActionHandler<DependencyEditAction> {

    override val actionType = DependencyEditAction::class

    override suspend fun handle(userAction: DependencyEditAction, context: UserActionContext<*, *>): Result<SequenceUpdate> {
        val idResolver = context.itemIdResolver
        // A non-null result from checkLagTime ends the handler at once, so the dependency check
        // and all resolution below are skipped.
        checkLagTime(userAction.newDefaultLagTime, userAction.newLagTime, logger, context)?.let { return it }

        // A default lag time is passed on as null
        val oldLagTime = if (userAction.oldDefaultLagTime) null else userAction.oldLagTime
        val newLagTime = if (userAction.newDefaultLagTime) null else userAction.newLagTime

        val configHelper = LinkConfigHelper(context.config, idFactory)

        // Resolution and update building are chained with then on the dependency check's result,
        // and the update is only built inside that block.
        return linkableHelper.checkDependency(context.structureId, userAction.sourceRow, userAction.targetRow)
            .then {
                val oldDependency = resolveDependency(
                    idResolver,
                    userAction.oldLinkTypeIds,
                    configHelper,
                    userAction.sourceRow,
                    userAction.targetRow,
                    userAction.oldType,
                    oldLagTime
                )
                val newDependency = resolveDependency(
                    idResolver,
                    userAction.newLinkTypeIds,
                    configHelper,
                    userAction.sourceRow,
                    userAction.targetRow,
                    userAction.newType,
                    newLagTime
                )
                // Removal of the old dependency is listed before creation of the new one, and both
                // carry moderate error probability.
                val update = SequenceUpdate.of(
                    listOf(
                        convert(
                            oldDependency,
                            { JiraDependencyChange.Remove(it) },
                            { InternalDependencyChange.Remove(it) }
                        ),

                        convert(
                            newDependency,
                            { JiraDependencyChange.Create(it) },
                            { InternalDependencyChange.Create(it) }
                        )
                    ), ProbabilityError.MODERATE
                )
                // When clearLevelingDelay returns null no change is added; otherwise its change
                // joins the update with low error probability.
                clearLevelingDelay(userAction.targetRow, context)?.let {
                    update.addChange(it, ProbabilityError.LOW)
                }
                Result.success(update)
            }
    }

    /**
     * Though declared after handle, this is set when the object is constructed, so it is ready for
     * checkLagTime.
     */
    private val logger = createLogger(this)
}
