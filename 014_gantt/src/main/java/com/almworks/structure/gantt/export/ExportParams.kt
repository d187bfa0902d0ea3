/*
 * Holds the options for one export request, and its companion factory takes nullable inputs and
 * fills in defaults, so optional request values can be passed straight through.
 */
package com.almworks.structure.gantt.export

import com.almworks.jira.structure.api.forest.ForestSpec

data class ExportParams(
    val maxDepth: Int,
    val embedFonts: Boolean,
    val embedTimeOptions: Boolean,
    val baselineId: Long?,
    val ganttBaselineId: Long?,
    val hardFilteredForestSpec: ForestSpec?,
    val sandboxId: Long?
) {
    companion object {
        /**
         * A null maxDepth, embedFonts or embedTimeOptions falls back to 0, false and false, while
         * the ids and the forest spec stay null when absent.
         */
        fun of(
            maxDepth: Int? = 0,
            embedFonts: Boolean? = false,
            embedTimeOptions: Boolean? = false,
            baselineId: Long? = null,
            ganttBaselineId: Long? = null,
            hardFilteredForestSpec: ForestSpec? = null,
            sandboxId: Long? = null
        ): ExportParams = ExportParams(
            maxDepth ?: 0,
            embedFonts ?: false,
            embedTimeOptions ?: false,
            baselineId,
            ganttBaselineId,
            hardFilteredForestSpec,
            sandboxId
        )
    }
}
