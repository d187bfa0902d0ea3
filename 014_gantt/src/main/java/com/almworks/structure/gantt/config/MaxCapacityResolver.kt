package com.almworks.structure.gantt.config

import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.graph.Node
import com.almworks.structure.gantt.graph.Task

/**
 * The share of a resource's capacity that a task may take (max units): the task's own value when it
 * has a valid one, else the "maxCapacity" parameter of the slice the row belongs to.
 */
class MaxCapacityResolver(private val config: Config<*>) {

    fun resolveMaxCapacity(rowId: Long, maxCapacity: Double?): Double =
        getValidMaxCapacityValue(maxCapacity) ?: config.getParams(rowId).getDouble(GanttConfigKeys.MAX_CAPACITY)

    /**
     * Only tasks carry their own value; other nodes take the slice's.
     */
    fun resolveMaxCapacity(node: Node): Double = resolveMaxCapacity(node.rowId, (node as? Task)?.maxCapacity)

    fun resolveMaxCapacity(bar: GanttBar): Double = resolveMaxCapacity(bar.rowId, bar.maxCapacity)

    companion object {
        @JvmStatic
        fun isValidMaxCapacity(value: Double): Boolean = value.isFinite() && value > 0.0

        /**
         * The value as a max capacity, or null when there is none or it is not a valid one.
         */
        @JvmStatic
        fun getValidMaxCapacityValue(value: Number?): Double? = value?.toDouble()?.takeIf(::isValidMaxCapacity)
    }
}
