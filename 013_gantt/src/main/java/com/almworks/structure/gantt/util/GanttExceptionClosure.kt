/*
 * Functional interface for a closure whose invoke may throw GanttException.
 */
package com.almworks.structure.gantt.util

import com.almworks.structure.gantt.exception.GanttException

fun interface GanttExceptionClosure<T> {
    @Throws(GanttException::class)
    operator fun invoke() : T
}
