package com.almworks.structure.gantt.perfstats

import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.structure.gantt.leveling.LevelingInfo
import com.almworks.structure.gantt.services.Result

/**
 * A [LevelingObserver] that ignores everything; subclasses override what they hear.
 */
open class LevelingObserverAdapter : LevelingObserver {
    /**
     * Empty bodies, so observers such as GanttLevelingObserver override only what they need.
     */
    override fun onFinished(info: LevelingInfo, result: Result<AppliedEffectBatch>) {}

    override fun onCanceled(info: LevelingInfo, canceledBy: String?) {}
}
