/*
 * A range with Long start and finish values, used by both full and incremental chart updates.
 */
package com.almworks.structure.gantt.rest.data

interface RestTimestampRange {
    val start: Long
    val finish: Long
}
