package com.almworks.structure.gantt.leveling

/**
 * The log line of a leveling job starting its calculation.
 */
internal class ResourceLevelingManagerImplResourceLevelingJobDoJobLevelingResultClosure2(
    private val job: ResourceLevelingManagerImpl.ResourceLevelingJob
) : () -> String {
    /**
     * The structure id appears only in this start line; the calculated line leaves it out.
     */
    override fun invoke(): String = with(job.levelingInfo) {
        "Resource leveling started [ganttId=$ganttId, structureId=$structureId, nodeId=$nodeId, version=$version]."
    }
}
