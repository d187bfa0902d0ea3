package com.almworks.structure.gantt.leveling

import com.almworks.structure.gantt.gantt.Gantt

/**
 * The log line of a stopped leveling.
 */
internal class ResourceLevelingManagerImplStopLevelingClosure1x1(
    private val gantt: Gantt,
    private val ganttId: Long,
    private val nodeId: String,
    private val version: Long
) : () -> String {
    /**
     * The structure id is read from the gantt; the other fields belong to the stopped run.
     */
    override fun invoke(): String =
        "Resource leveling stopped [ganttId=$ganttId, structureId=${gantt.structureId}, nodeId=$nodeId, version=$version]."
}
