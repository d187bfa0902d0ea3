/*
 * Turns a bar-resize action into one ordered SequenceUpdate. handle adds duration changes first,
 * then estimate changes, then a start or finish date change chosen by the edited side, and finally
 * the conflict-factory unignore change. If the duration or estimate service returns an invalid
 * result, that result is returned as is and nothing gathered so far is kept. Scheduling settings
 * and the bar scheduler are built only when a date change is needed.
 */
package com.almworks.structure.gantt.action.user.handler

import com.almworks.structure.gantt.action.GanttAttribute
import com.almworks.structure.gantt.action.createSchedulingChange
import com.almworks.structure.gantt.action.data.ProbabilityError
import com.almworks.structure.gantt.action.data.SequenceUpdate
import com.almworks.structure.gantt.action.user.EstimateEditSide
import com.almworks.structure.gantt.action.user.ResizeBarAction
import com.almworks.structure.gantt.action.user.UserActionContext
import com.almworks.structure.gantt.action.user.UserActionHandler
import com.almworks.structure.gantt.action.user.service.DurationUpdateService
import com.almworks.structure.gantt.action.user.service.EstimateUpdateService
import com.almworks.structure.gantt.services.Result

import kotlin.reflect.KClass

class ResizeBarActionHandler(
    private val durationUpdateService: DurationUpdateService,
    private val estimateUpdateService: EstimateUpdateService
) : UserActionHandler<ResizeBarAction> {
    override val actionType: KClass<ResizeBarAction> = ResizeBarAction::class

    override suspend fun handle(userAction: ResizeBarAction, context: UserActionContext<*, *>): Result<SequenceUpdate> {
        // Destructuring is positional, so this order must match ResizeBarAction's component
        // functions; reordering its properties would silently swap these values.
        val (rowId, zoneId, startDate, finishDate, estimate, duration, estimateEditSide) = userAction

        val dataChanges = SequenceUpdate()

        val estimationSettings = context.config.getEstimationSettings(rowId)

        // A null duration leaves duration untouched; only a non-null value produces changes.
        if (duration != null) {
            val durationChanges = durationUpdateService.updateDuration(rowId, duration, estimationSettings, context)
            // The failing result itself is returned, so the caller gets the service's error rather
            // than a partial batch.
            if (!durationChanges.isValid) {
                return durationChanges
            }
            // A valid result whose payload is null adds nothing.
            durationChanges.result?.orderedDataChanges()?.let {
                dataChanges.addChanges(it)
            }
        }

        if (estimate != null) {
            val estimateChanges = estimateUpdateService.createEstimateDataChanges(
                rowId,
                context.structureId,
                estimate,
                estimationSettings,
                context
            )
            // Same early exit as for duration, so any duration changes already collected are
            // dropped too.
            if (!estimateChanges.isValid) {
                return estimateChanges
            }
            estimateChanges.result?.orderedDataChanges()?.let {
                dataChanges.addChanges(it)
            }
        }

        // lazy avoids fetching settings or building a scheduler when no date branch runs, such as
        // an estimate-only resize, and computes each at most once.
        val schedulingSettingsLazy = lazy { context.config.getSchedulingSettings(rowId) }
        val schedulerLazy = lazy { context.getBarScheduler(rowId, duration) }

        // Only the edited side is applied; START with a null startDate adds no date change at all,
        // and the finish branch is not tried.
        if (estimateEditSide == EstimateEditSide.START && startDate != null) {
            val bar = context.getBarAttributes(rowId)
            val startChange = schedulingSettingsLazy.value.createAdjustedStartChange(
                rowId,
                startDate,
                zoneId,
                context,
                schedulerLazy.value
            )

            // When no start change is produced, the scheduling-mode switch below is skipped as
            // well.
            if (startChange != null) {
                dataChanges.addChange(startChange)

                // A moved start switches the bar to manual scheduling in a sandbox or when it was
                // auto-scheduled; a null bar counts as not auto-scheduled.
                if (context.isSandbox || bar?.isAutoScheduled == true) {
                    dataChanges.addChange(
                        context.internalChangeFactory.schedulingModeChange(rowId, false),
                        ProbabilityError.LOW
                    )

                    // If the bar had a manual finish, a finish attribute is configured and the
                    // action carries no finish date, a change writing null to that finish
                    // attribute is added.
                    if (bar?.manualFinish != null && schedulingSettingsLazy.value.finish.spec != null && finishDate == null) {
                        dataChanges.addChange(
                            context.createSchedulingChange(
                                rowId,
                                schedulingSettingsLazy.value.finish,
                                null,
                                context.getResourceZone(rowId),
                                GanttAttribute.FINISH
                            )
                        )
                    }
                }
            }
        } else if (estimateEditSide == EstimateEditSide.FINISH && finishDate != null) {
            val finishChange = schedulingSettingsLazy.value.createAdjustedFinishChange(
                rowId,
                finishDate,
                zoneId,
                context,
                schedulerLazy.value
            )
            if (finishChange != null) {
                dataChanges.addChange(finishChange)
            }
        }
        // Added last on every successful path; a null from unignore adds nothing.
        context.conflictChangeFactory.unignore(rowId)?.let {
            dataChanges.addChange(it)
        }

        return Result.success(dataChanges)
    }
}
