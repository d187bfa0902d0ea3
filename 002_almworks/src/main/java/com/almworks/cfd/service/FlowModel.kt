package com.almworks.cfd.service

import java.util.Collections

fun <State> emptyFlow(): DiffFlowModel<State> = DiffFlowModel(Collections.emptyMap())

fun <State> joinFlows(flows: Collection<DiffFlowModel<State>>): DiffFlowModel<State> {
    // No flows yields an empty model without building anything.
    if (flows.isEmpty()) {
        return emptyFlow()
    }

    val r = DiffFlowModelBuilder<State>()
    flows.forEach {
        r.addFlow(it)
    }
    return r.build()
}

/**
 * Converts diff model into value series model.
 *
 * The value of each state at a time point is the sum of all its diffs at moments <= that time point.
 *
 * Note that such transform makes sense only for models that represent plain diffs, i.e. sum of diffs for all moments of
 * time <= t forms absolute value. In particular it does not make sense for models that
 * started to diff from non-zero point.
 */
fun <State> toFlowSeries(diffModel: DiffFlowModel<State>): FlowSeries<State> {
    val states = diffModel.series.keys.toList()

    val iterators = Array(states.size) { diffModel.series.getValue(states[it]).data.entries.iterator() }
    val iterate = { idx: Int -> if (iterators[idx].hasNext()) iterators[idx].next() else null }

    val nextEntries = Array(states.size) { iterate(it) }
    // Running sums start at zero, so each value is the cumulative sum of diffs up to that point.
    val lastValues = Array(states.size) { 0 }

    // Sized for the worst case where no two states share a time point.
    val timePoints = ArrayList<Long>(diffModel.series.values.map { it.data.size }.sum())
    val series = Array(states.size) { ArrayList<Int>() }

    val range = 0 until states.size
    while (true) {
        // Smallest pending key across all states is the next time point; when every iterator is
        // exhausted, the merge ends.
        val t = range.asSequence().map { nextEntries[it]?.key }.filterNotNull().minOrNull() ?: break
        timePoints.add(t)

        range.forEach { i ->
            if (nextEntries[i] != null && nextEntries[i]!!.key == t) {
                lastValues[i] += nextEntries[i]!!.value
                nextEntries[i] = iterate(i)
            }

            // Each state gets a value at every time point, even with no diff there, so all series
            // match timePoints in length.
            series[i].add(lastValues[i])
        }
    }

    return FlowSeries(timePoints, range.map { states[it] to series[it] }.toMap())
}
