package com.almworks.structure.gantt.attributes

import kotlin.math.max
import kotlin.math.min

/**
 * Clamps a manual date into the configured range. With the default bounds, -5 becomes 0 and values
 * above the maximum become the maximum.
 */
fun constraintTimestamp(timestamp: Long): Long = max(
    min(timestamp, MAX_MANUAL_DATE_TIMESTAMP),
    MIN_MANUAL_DATE_TIMESTAMP
)

/**
 * Both bounds can be overridden through JVM system properties and are read once, when the class
 * loads.
 */
private val MIN_MANUAL_DATE_TIMESTAMP =
    java.lang.Long.getLong("structure.gantt.scheduling.minimumTimestamp", 0L)
private val MAX_MANUAL_DATE_TIMESTAMP =
    java.lang.Long.getLong("structure.gantt.scheduling.maximumTimestamp", 64060588800000L) // Jan 01 4000

const val GANTT_REF_PARAMETER = "ganttRef"
const val BASELINE_REF_PARAMETER = "baselineRef"
