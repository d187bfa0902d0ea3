/*
 * Pairs a Gantt bar, which may be hidden, with its resource settings and the data version it
 * belongs to.
 */
package com.almworks.structure.gantt.services

import com.almworks.jira.structure.api.pull.DataVersion
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.HiddenBar
import com.almworks.structure.gantt.util.Either

data class VersionedGanttBar(
    val bar: Either<HiddenBar, GanttBar>,
    val resourceSettings: List<ResourceSettings>,
    val version: DataVersion,
) {
    companion object {
        /**
         * Wraps the bar as Right, the side barOrNull unwraps.
         */
        @JvmStatic fun visible(bar: GanttBar, resourceSettings: List<ResourceSettings>, version: DataVersion) =
            VersionedGanttBar(Either.Right(bar), resourceSettings, version)
    }

    /**
     * A hidden bar on the Left side gives null.
     */
    val barOrNull: GanttBar? get() = bar.fold({ null }, { it })
}
