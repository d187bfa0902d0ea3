package com.almworks.structure.gantt

/**
 * A row that is left off the chart, with the reason.
 */
data class HiddenBar(val rowId: Long, val hidingReason: HidingReason)
