package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.settings.GanttFeature

/**
 * The leveling job's cancellation check: stopped when the gantt's leveling property no longer holds this run, the
 * leveling feature switched off, or the job's thread interrupted; null to go on.
 */
internal class ResourceLevelingManagerImplResourceLevelingJobDoJobLevelingResultClosure3(
    private val job: ResourceLevelingManagerImpl.ResourceLevelingJob,
    private val manager: ResourceLevelingManagerImpl
) : () -> CancellationReason? {
    /**
     * When several checks hold, the order decides the reason: interruption, then a disabled
     * feature, then a lost property.
     */
    override fun invoke(): CancellationReason? = when {
        Thread.currentThread().isInterrupted -> CancellationReason.THREAD_INTERRUPTION
        !manager.ganttDarkFeatures.isEnabled(GanttFeature.RESOURCE_LEVELING) -> CancellationReason.LEVELING_FEATURE_DISABLED
        !job.levelingPropertyService.isActualLevelingInfo(job.levelingInfo) -> CancellationReason.STOPPED
        else -> null
    }
}
