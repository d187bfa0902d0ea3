/*
 * Single-method interface whose checkInterrupted returns nothing, so any effect comes from
 * implementations.
 */
package com.almworks.structure.gantt

interface GanttInterruptionWatcher {
    fun checkInterrupted()
}
