package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.structure.gantt.action.data.LevelingChangeType
import com.almworks.structure.gantt.action.data.ResourceLevelingDataChange
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.LevelingChange
import com.almworks.structure.gantt.util.Either

/**
 * The end of a leveling job, under the gantt's lock: when the run still holds the gantt's leveling property, the
 * calculated delays are stored as one batch (delays the leveling cleared and did not set again are cleared); the
 * observers hear the outcome and the property is given up. A run that was stopped or cancelled stores nothing.
 */
internal class ResourceLevelingManagerImplResourceLevelingJobDoJobClosure(
    private val manager: ResourceLevelingManagerImpl,
    private val job: ResourceLevelingManagerImpl.ResourceLevelingJob,
    private val levelingResult: Either<CancellationReason, LevelingChange>
) : () -> Unit {
    override fun invoke() {
        // Pinging stops first, even when the run no longer holds the property and nothing else
        // follows.
        manager.pinger.stopPinging(job.progressReporter)
        val info = job.levelingInfo
        // A run that was stopped or superseded stores nothing, notifies no observer, and releases
        // nothing.
        if (!job.levelingPropertyService.isActualLevelingInfo(info)) return
        val result: Result<AppliedEffectBatch> = when (levelingResult) {
            is Either.Left -> Result.fail(Result.ErrorType.UPDATE_FAILURE, levelingResult.left.description)
            is Either.Right -> {
                val change = levelingResult.right
                val update = HashMap<com.almworks.structure.gantt.storage.id.GanttId, Long>()
                // Null delays are skipped, not stored.
                change.delays?.forEach { (id, delay) -> if (delay != null) update[id] = delay }
                val store = ResourceLevelingDataChange.Store.forGantt(
                    job.gantt, LevelingChangeType.APPLY, change.clearDelays ?: emptyList(), update)
                manager.invokeBatchLevelingAction(job.gantt, store, job.actionService)
            }
        }
        // Both observers hear failures too, and they hear them before the property is released.
        job.levelingObserver.onFinished(info, result)
        manager.levelingObserver.onFinished(info, result)
        job.levelingPropertyService.tryRelease(info)
    }
}
