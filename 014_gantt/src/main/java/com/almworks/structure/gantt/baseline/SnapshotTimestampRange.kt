/*
 * Value pair holding a snapshot's earliest start and latest finish timestamps.
 */
package com.almworks.structure.gantt.baseline

data class SnapshotTimestampRange(val start: Long, val finish: Long)
