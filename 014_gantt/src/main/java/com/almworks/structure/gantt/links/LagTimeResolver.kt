/*
 * Picks the lag time for a bar dependency: a valid custom value wins, and otherwise a per-row
 * configured default for the dependency type is used. Both paths apply the same range check.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.BarDependency.Type.FINISH_TO_FINISH
import com.almworks.structure.gantt.BarDependency.Type.FINISH_TO_START
import com.almworks.structure.gantt.BarDependency.Type.START_TO_FINISH
import com.almworks.structure.gantt.BarDependency.Type.START_TO_START
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.GanttConfigKeys
import com.atlassian.annotations.PublicApi
import org.apache.commons.lang3.tuple.Pair
import java.util.concurrent.TimeUnit
import kotlin.math.abs

@Suppress("MemberVisibilityCanBePrivate")
@PublicApi
class LagTimeResolver(private val config: Config<*>) {
    companion object {
        const val MAX_LAG_TIME_HOURS = 10000L

        @JvmStatic
        fun isValidLagTime(lagTime: Long) = abs(lagTime) <= TimeUnit.HOURS.toMillis(MAX_LAG_TIME_HOURS)

        @JvmStatic
        private fun toConfigKey(type: BarDependency.Type): String {
            // Each of the four dependency types maps to its own config key, so each type has a
            // separate default.
            return when (type) {
                START_TO_START -> GanttConfigKeys.SS_LAG_TIME
                START_TO_FINISH -> GanttConfigKeys.SF_LAG_TIME
                FINISH_TO_START -> GanttConfigKeys.FS_LAG_TIME
                FINISH_TO_FINISH -> GanttConfigKeys.FF_LAG_TIME
            }
        }
    }

    /**
     * The Boolean is true only when the default was used. For example, a custom value of 3,600,000
     * gives (3600000, false), while null or 40,000,000,000 gives (default, true).
     */
    fun resolveLagTime(sourceRowId: Long, customLagTime: Long?, type: BarDependency.Type): Pair<Long, Boolean> {
        return if (customLagTime != null && isValidLagTime(customLagTime))
            Pair.of(customLagTime, false)
        else
            Pair.of(getDefault(sourceRowId, type), true)
    }

    private fun getDefault(sourceRowId: Long, type: BarDependency.Type): Long {
        // Config is read for the source row, with 0 when the key is absent. An out-of-range stored
        // value also falls back to 0.
        val lagTime = config.getParams(sourceRowId).getLong(toConfigKey(type), 0L)!!
        return if (isValidLagTime(lagTime)) lagTime else 0
    }
}
