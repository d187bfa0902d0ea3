/*
 * Accumulates mutable per-state change series, starting empty or copied from an existing model,
 * and build freezes them into a model. Callers add single events, whole item histories or other
 * models. Every addition is summed into any count already stored at the same time.
 */
package com.almworks.cfd.service

class DiffFlowModelBuilder<State>() {
    private val series: MutableMap<State, DiffSeriesBuilder> = HashMap()

    constructor(flow: DiffFlowModel<State>) : this() {
        flow.series.mapValuesTo(series) { DiffSeriesBuilder(it.value) }
    }

    fun build(): DiffFlowModel<State> {
        return DiffFlowModel(series.mapValues { it.value.build() })
    }

    fun addOneEvent(time: Long, vararg diffs: Pair<State, Int>) {
        for ((state, diff) in diffs) {
            seriesBuilder(state).add(time, diff)
        }
    }

    /**
     * The last state remains in effect forever.
     *
     * Does not overwrite data, merges with existing data.
     */
    fun addOneItem(flow: List<Pair<State, Long>>) {
        // Sorting makes each transition subtract one from the previous state; e.g. [(A,1),(B,4)]
        // gives A: +1 at 1 and -1 at 4, and B: +1 at 4.
        val sortedFlow = flow.sortedBy { it.second }

        var previousState: State? = null
        for ((state, time) in sortedFlow) {
            if (previousState != null) {
                seriesBuilder(previousState).add(time, -1)
            }
            seriesBuilder(state).add(time, 1)
            previousState = state
        }
    }

    fun addFlow(flow: DiffFlowModel<State>) {
        flow.series.forEach { state, seriesData -> seriesBuilder(state).merge(seriesData) }
    }

    private fun seriesBuilder(state: State) = series.getOrPut(state) { DiffSeriesBuilder() }
}
