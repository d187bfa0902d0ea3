package com.almworks.structure.gantt.perfstats

import com.almworks.jira.structure.api.forest.action.AppliedEffectBatch
import com.almworks.structure.gantt.leveling.LevelingInfo
import com.almworks.structure.gantt.services.Result

/**
 * Hears how resource levelings end: finished with the stored batch (or its failure), or stopped by a user.
 */
interface LevelingObserver {
    /**
     * Called for failed runs too; the result tells a failure from a success.
     */
    fun onFinished(info: LevelingInfo, result: Result<AppliedEffectBatch>)

    fun onCanceled(info: LevelingInfo, canceledBy: String?)
}
