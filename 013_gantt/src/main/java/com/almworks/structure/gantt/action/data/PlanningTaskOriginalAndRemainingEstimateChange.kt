/*
 * Sets a row's original and remaining estimates together. Each has-flag says whether its estimate
 * is written.
 */
package com.almworks.structure.gantt.action.data

internal data class PlanningTaskOriginalAndRemainingEstimateChange(
    override val rowId: Long,
    val hasOriginalEstimate: Boolean,
    val originalEstimate: Long?,
    val hasRemainingEstimate: Boolean,
    val remainingEstimate: Long?
) : BarAttributeChange
