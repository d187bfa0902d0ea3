/*
 * Declares resource leveling for a gantt: a request runs through the given action service, active
 * leveling info is queried overall or per gantt, and stopping names a node and version.
 */
package com.almworks.structure.gantt.leveling

import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.structure.gantt.action.GanttActionService
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.services.Result

interface ResourceLevelingManager {
    fun requestLeveling(gantt: Gantt, request: ResourceLevelingRequest, actionService: GanttActionService<AppliedEffectBatch>): Result<LevelingResponse>
    fun getActiveLevelingInfos(): Collection<LevelingInfoBean>
    /**
     * Returns null when the gantt has no active leveling info.
     */
    fun getActiveLevelingInfo(gantt: Gantt): LevelingInfoBean?
    fun stopLeveling(gantt: Gantt, nodeId: String, version: Long): Result<Boolean>
}
