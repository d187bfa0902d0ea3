/*
 * Exposes a time range as two Long timestamps, a start and a finish.
 */
package com.almworks.structure.gantt

interface ITimestampRange {
    val start: Long
    val finish: Long
}
