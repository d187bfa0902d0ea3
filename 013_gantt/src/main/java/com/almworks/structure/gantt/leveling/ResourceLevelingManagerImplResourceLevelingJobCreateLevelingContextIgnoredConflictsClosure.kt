package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.scheduling.ConflictType
import kotlinx.coroutines.CoroutineScope

/**
 * The conflicts the users chose to ignore on the leveled gantt, by row.
 */
internal class ResourceLevelingManagerImplResourceLevelingJobCreateLevelingContextIgnoredConflictsClosure(
    private val manager: ResourceLevelingManagerImpl,
    private val job: ResourceLevelingManagerImpl.ResourceLevelingJob
) : suspend (CoroutineScope) -> Map<Long, Set<ConflictType>> {
    /**
     * Read for each job's leveling context; the keys are row ids.
     */
    override suspend fun invoke(scope: CoroutineScope): Map<Long, Set<ConflictType>> =
        manager.schedulingConflictsService.getIgnoredConflicts(job.gantt)
}
