/*
 * Declares the provider interface for per-row gantt attributes, plus a helper that clamps manual
 * date timestamps to bounds taken from system properties.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongSet
import com.almworks.structure.gantt.UpdateHandler
import com.almworks.structure.gantt.services.change.EstimateChange
import com.atlassian.annotations.PublicSpi
import kotlin.math.max
import kotlin.math.min

@PublicSpi
interface BarAttributeProvider : UpdateHandler {
    /**
     * Returns attributes keyed by row id for the given rows.
     */
    fun getAttributes(rows: LongSet): Map<Long, GanttAttributes>

    /**
     * @return whether this provider can apply the given [EstimateChange]
     */
    fun canApply(change: EstimateChange): Boolean
}

/**
 * First caps the value at the maximum, then raises it to the minimum. With the default minimum, a
 * negative timestamp becomes 0.
 */
fun constraintTimestamp(timestamp: Long): Long = max(
    min(timestamp, MAX_MANUAL_DATE_TIMESTAMP),
    MIN_MANUAL_DATE_TIMESTAMP
)

/**
 * Both bounds are read once when this file's class is loaded; a missing or unparsable property
 * falls back to the default.
 */
private val MIN_MANUAL_DATE_TIMESTAMP =
    java.lang.Long.getLong("structure.gantt.scheduling.minimumTimestamp", 0L)
private val MAX_MANUAL_DATE_TIMESTAMP =
    java.lang.Long.getLong("structure.gantt.scheduling.maximumTimestamp", 64060588800000L) // Jan 01 4000

/**
 * This is the same param name that withGanttRef writes into specs.
 */
const val GANTT_REF_PARAMETER = "ganttRef"
const val BASELINE_REF_PARAMETER = "baselineRef"
