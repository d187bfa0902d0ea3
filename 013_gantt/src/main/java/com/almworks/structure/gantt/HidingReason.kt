package com.almworks.structure.gantt

/**
 * Why a row of the structure has no bar on the chart.
 */
enum class HidingReason {
    /**
     * A HiddenBar carries exactly one reason, so a row is listed under one.
     */
    EMPTY_GROUP,
    SCHEDULING_ERROR
}
