package com.almworks.structure.gantt.leveling

/**
 * The log line of a leveling job whose calculation has ended.
 */
internal class ResourceLevelingManagerImplResourceLevelingJobDoJobLevelingResultClosure4x1(
    private val job: ResourceLevelingManagerImpl.ResourceLevelingJob
) : () -> String {
    /**
     * The same fields as the start line, minus the structure id.
     */
    override fun invoke(): String = with(job.levelingInfo) {
        "Resource leveling calculated [ganttId=$ganttId, nodeId=$nodeId, version=$version]."
    }
}
