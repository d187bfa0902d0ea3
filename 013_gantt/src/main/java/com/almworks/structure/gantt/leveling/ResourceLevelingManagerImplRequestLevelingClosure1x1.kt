package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.jira.structure.api.i18n.I18n
import com.almworks.structure.gantt.action.GanttActionService
import com.almworks.structure.gantt.action.data.LevelingChangeType
import com.almworks.structure.gantt.action.data.ResourceLevelingDataChange
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.services.Result
import com.atlassian.jira.user.ApplicationUser

/**
 * The body of [ResourceLevelingManagerImpl.requestLeveling], run under the gantt's lock.
 *
 * An apply request takes the gantt's leveling property (a running leveling of this gantt refuses it), starts the
 * leveling job and answers the running leveling with the pair of effects that redo and undo its result. A clear
 * request removes the stored delays of the requested resources' tasks that run at or after its start, as one batch.
 */
internal class ResourceLevelingManagerImplRequestLevelingClosure1x1(
    private val manager: ResourceLevelingManagerImpl,
    private val gantt: Gantt,
    private val request: ResourceLevelingRequest,
    private val user: ApplicationUser,
    private val ganttId: Long,
    private val i18n: I18n,
    private val actionService: GanttActionService<AppliedEffectBatch>
) : () -> Result<LevelingResponse> {

    /**
     * There is no else branch, so the request type must be exhaustive. A new kind of request has
     * to be handled here.
     */
    override fun invoke(): Result<LevelingResponse> = when (request) {
        is ApplyResourceLevelingRequest -> apply(request)
        is ClearResourceLevelingRequest -> clear(request)
    }

    private fun apply(request: ApplyResourceLevelingRequest): Result<LevelingResponse> {
        val requestWithUser = LevelingRequestWithUser(user, request)
        // Left means the property is held, since a running leveling refuses it. Nothing starts,
        // and there is nothing to release.
        val acquired = manager.levelingPropertyService.tryAcquire(ganttId, gantt.structureId, requestWithUser)
        if (acquired.isLeft) {
            return Result.fail(Result.ErrorType.UPDATE_FAILURE, i18n.getText("s.gantt.change.leveling.+apply"))
        }
        val levelingInfo = acquired.right().get()
        manager.statisticsRecorder.addTotalCountAsync("gantt.resourceLeveling.start")
        val progressReporter = LevelingProgressReporterImpl(ganttId, manager.levelingPropertyService)
        // lateinit because the job-starting lambda passes control to the job it enqueues, and
        // control is still unassigned while that lambda is being written.
        lateinit var control: ResourceLevelingManagerImpl.UndoableLevelingEffectControl
        control = manager.UndoableLevelingEffectControl(
            levelingInfo, gantt, requestWithUser, progressReporter,
            { info ->
                val itemIdResolver = manager.ganttServiceProviderManager.getServiceProvider(gantt).itemIdResolver
                val leveler = PriorityBasedLeveler(gantt, progressReporter, manager.ganttDarkFeatures)
                manager.structureJobManager.enqueue(manager.ResourceLevelingJob(
                    manager.ganttService, requestWithUser, gantt, itemIdResolver, leveler,
                    manager.levelingPropertyService, progressReporter, control, info, actionService))
            },
            i18n, actionService)
        // The response's redo and undo come from this same control, so they act on this run.
        control.performLeveling(levelingInfo)
        val change = ResourceLevelingDataChange.Apply(request.resources, request.options, request.startDay)
        // Apply answers at once with the requested change, before the job has stored anything.
        return Result.success(LevelingResponse(change, GanttEffectPair(control.straightAction(), control.inverseAction()),
            LevelingInfoBean.from(levelingInfo, manager.pluginHelper)))
    }

    private fun clear(request: ClearResourceLevelingRequest): Result<LevelingResponse> {
        val requestWithUser = LevelingRequestWithUser(user, request)
        // Reset has its own acquire. On failure nothing was taken, so nothing is released.
        val acquired = manager.levelingPropertyService.tryAcquireForReset(ganttId, gantt.structureId, requestWithUser)
        if (acquired.isLeft) {
            return Result.fail(Result.ErrorType.UPDATE_FAILURE, i18n.getText("s.gantt.change.leveling.+clear"))
        }
        val levelingInfo = acquired.right().get()
        // From here on the property is held; the finally gives it up on every exit, the failure
        // return included.
        try {
            val data = manager.ganttService.getLatestData(ganttId, true)
            // With no latest data there is nothing to clear, but an empty batch is still stored.
            val cleared = data.map { getTasksAfterLevelingStartDate(request, it) }.orElse(emptyList())
            val store = ResourceLevelingDataChange.Store.forGantt(gantt, LevelingChangeType.CLEAR, cleared, emptyMap())
            val result = manager.invokeBatchLevelingAction(gantt, store, actionService)
            if (!result.isValid) return Result.fail(Result.ErrorType.UPDATE_FAILURE, result.error)
            manager.statisticsRecorder.addTotalCountAsync("gantt.resourceLeveling.clear")
            // When no changes can be extracted from the result, the store itself serves as both
            // redo and undo.
            val (straight, inverse) = manager.extractLevelingChanges(result) ?: (store to store)
            val effects = GanttEffectPair(
                manager.lockedAction(ganttId, user) { manager.invokeBatchLevelingAction(gantt, straight, actionService) },
                manager.lockedAction(ganttId, user) { manager.invokeBatchLevelingAction(gantt, inverse, actionService) })
            // Unlike apply, the response carries the inverse change, not the requested one.
            return Result.success(LevelingResponse(inverse, effects, LevelingInfoBean.from(levelingInfo, manager.pluginHelper)))
        } finally {
            manager.levelingPropertyService.tryRelease(levelingInfo)
        }
    }
}
