/*
 * Edits a bean's delay map by key. updateValue stores a non-zero value and drops the entry for
 * null or zero, and copyValue mirrors the source entry onto the target. Both return the prior or
 * source value.
 */
package com.almworks.structure.gantt.leveling

fun ResourceLevelingDelaysBean.updateValue(ganttId: String, value: Long?): Long? {
    val oldValue = delays[ganttId]
    if (value != null && value != 0L) {
        delays[ganttId] = value
    } else if (oldValue != null) {
        delays.remove(ganttId)
    }
    return oldValue
}

fun ResourceLevelingDelaysBean.copyValue(sourceGanttId: String, targetGanttId: String): Long? {
    val sourceValue = delays[sourceGanttId]
    if (sourceValue != null)
        delays[targetGanttId] = sourceValue
    else
        delays.remove(targetGanttId)
    return sourceValue
}
