/*
 * Groups one row's scheduling inputs into an immutable value with generated equality, hashing and
 * copy.
 */
package com.almworks.structure.gantt.scheduling

/**
 * Every Long value except earliestStart and earliestFinish may be null.
 */
data class ScheduleParameters(
    val manualStart: Long?,
    val manualFinish: Long?,
    val startByDependencies: Long?,
    val earliestStart: Long,
    val finishByDependencies: Long?,
    val earliestFinish: Long,
    val startNoEarlier: Long?,
    val startNoLater: Long?,
    val finishNoEarlier: Long?,
    val finishNoLater: Long?,
    val levelingDelay: Long?,
    val isMilestoneAtSameDayStart: Boolean,
    val isBacklogged: Boolean,
)
