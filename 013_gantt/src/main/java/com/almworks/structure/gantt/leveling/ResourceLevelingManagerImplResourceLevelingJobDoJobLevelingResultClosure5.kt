package com.almworks.structure.gantt.leveling

/**
 * A failed leveling job gives up the gantt's leveling property (when it still holds this run) and stops reporting
 * its progress.
 */
internal class ResourceLevelingManagerImplResourceLevelingJobDoJobLevelingResultClosure5(
    private val manager: ResourceLevelingManagerImpl,
    private val job: ResourceLevelingManagerImpl.ResourceLevelingJob
) : () -> Unit {
    override fun invoke() {
        // Pinging stops before the release, in the same order as the normal finish.
        manager.pinger.stopPinging(job.progressReporter)
        job.levelingPropertyService.tryRelease(job.levelingInfo)
    }
}
