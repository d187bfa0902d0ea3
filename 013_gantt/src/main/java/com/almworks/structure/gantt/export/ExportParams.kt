/*
 * Holds the options of one export request. of turns null inputs into defaults: maxDepth 0, which
 * filterByDepth treats as no depth limit, no font or time-option embedding, no baselines, no hard
 * filter, no sandbox, and withFontData true.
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
    val sandboxId: Long?,
    val withFontData: Boolean
) {
    companion object {
        /**
         * Every argument has a default, and nullable inputs let optional request values pass
         * straight through.
         */
        fun of(
            maxDepth: Int? = 0,
            embedFonts: Boolean? = false,
            embedTimeOptions: Boolean? = false,
            baselineId: Long? = null,
            ganttBaselineId: Long? = null,
            hardFilteredForestSpec: ForestSpec? = null,
            sandboxId: Long? = null,
            withFontData: Boolean = true
        ) : ExportParams = ExportParams(
            maxDepth ?: 0,
            embedFonts ?: false,
            embedTimeOptions ?: false,
            baselineId,
            ganttBaselineId,
            hardFilteredForestSpec,
            sandboxId,
            withFontData
        )
    }
}
