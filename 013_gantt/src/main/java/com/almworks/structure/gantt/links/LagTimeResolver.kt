/*
 * Picks the lag time for a dependency link. A valid custom lag wins; otherwise the per-type
 * default from the source row's config is used, and that default is also checked against the same
 * 10000-hour bound.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.gantt.BarDependency.Type
import com.almworks.structure.gantt.BarDependency.Type.*
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.GanttConfigKeys
import org.apache.commons.lang3.tuple.Pair
import java.util.concurrent.TimeUnit

class LagTimeResolver(private val config: Config<*>) {

    /**
     * The Boolean is true when the default was used. For example, a null custom lag or one beyond
     * the bound falls back.
     */
    fun resolveLagTime(sourceRowId: Long, customLagTime: Long?, type: Type): Pair<Long, Boolean> {
        return if (customLagTime != null && isValidLagTime(customLagTime)) {
            Pair.of(customLagTime, false)
        } else {
            Pair.of(getDefault(sourceRowId, type), true)
        }
    }

    private fun getDefault(sourceRowId: Long, type: Type): Long {
        // A missing key reads as 0, and an out-of-range stored value is also replaced with 0.
        return config.getParams(sourceRowId).getLong(toConfigKey(type), 0L)!!
                .let { if (isValidLagTime(it)) it else 0L }
    }

    companion object {
        @JvmField
        val MAX_LAG_TIME_HOURS = 10000L

        @JvmStatic
        fun isValidLagTime(lagTime: Long) = Math.abs(lagTime) <= TimeUnit.HOURS.toMillis(MAX_LAG_TIME_HOURS)

        @JvmStatic
        private fun toConfigKey(type: Type) = when (type) {
            START_TO_START -> GanttConfigKeys.SS_LAG_TIME
            START_TO_FINISH -> GanttConfigKeys.SF_LAG_TIME
            FINISH_TO_START -> GanttConfigKeys.FS_LAG_TIME
            FINISH_TO_FINISH -> GanttConfigKeys.FF_LAG_TIME
        }
    }
}
