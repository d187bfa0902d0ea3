/*
 * Pairs a fixed set of structure ids with the gantt ids added during processing.
 */
package com.almworks.structure.gantt.backup

class OverrideContext(val structureIds: Set<Long>) {
    private val _ganttIds = mutableSetOf<Long>()

    val ganttIds:Set<Long> get() = _ganttIds

    fun addGanttId(id:Long) {
        _ganttIds += id
    }
}
