/*
 * Holds per-state values at shared time points, each series indexed in step with timePoints, which
 * lookups treat as ascending.
 */
package com.almworks.cfd.service

data class FlowSeries<State>(val timePoints: List<Long>, val series: Map<State, List<Int>>) {
    val lastState: Map<State, Int>? get() = timePoints.lastOrNull()?.let {series.mapValues { it.value.last() }}

    fun getStateAt(t: Long): Map<State, Int> {
        // Takes the latest point not after t; earlier times give an empty map.
        val i = timePoints.indexOfLast { it <= t }
        return if (i < 0) mapOf() else series.mapValues { it.value[i] }
    }

    /**
     * Cut series so that all points up to <code>cutoff</code> are cut and moment <code>cutoff</code> is preserved [with respective values].
     */
    fun cutLead(cutoff: Long): FlowSeries<State> {
        val index = timePoints.indexOfFirst { it >= cutoff }
        // Nothing to cut when the first point reaches cutoff or none does.
        if (index <= 0 || index >= timePoints.size) {
            return this
        }

        val newPoints = timePoints.subList(index, timePoints.size)
        val newSeries = this.series.mapValues {
            it.value.subList(index, it.value.size)
        }

        // A cutoff between points gets its own point with the previous point's values: points
        // 10,20,30 with cutoff 15 become 15,20,30.
        if (cutoff != newPoints[0]) {
            val state = getStateAt(cutoff)
            return FlowSeries(
                listOf(cutoff) + newPoints,
                newSeries.mapValues {
                    listOf(state.getOrDefault(it.key, 0)) + it.value
                }
            )
        }

        return FlowSeries(newPoints, newSeries)
    }
}
