package com.almworks.structure.gantt.leveling

/**
 * The log line of a leveling job that found no calculated chart of its gantt.
 */
internal class ResourceLevelingManagerImplResourceLevelingJobDoJobLevelingResultClosure(
    private val job: ResourceLevelingManagerImpl.ResourceLevelingJob
) : () -> String {
    /**
     * Logged when the job finds no chart data and skips the calculation.
     */
    override fun invoke(): String = "Resource leveling: no chart data of gantt #${job.gantt.id}, leveling not run."
}
