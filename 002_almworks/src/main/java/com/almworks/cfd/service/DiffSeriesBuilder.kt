/*
 * Holds a mutable series of count changes keyed by time, where changes at the same time are
 * summed. build returns an unmodifiable snapshot.
 */
package com.almworks.cfd.service

import java.util.Collections
import java.util.NavigableMap
import java.util.TreeMap

class DiffSeriesBuilder : DiffSeries {
    override val data: NavigableMap<Long, Int> = TreeMap()

    constructor()

    constructor(series: DiffSeries) : this() {
        data.putAll(series.data)
    }

    fun build(): ImmutableDiffSeries {
        // Copying first keeps the snapshot unaffected by later add calls.
        val seriesCopy = TreeMap(data)
        return ImmutableDiffSeries(Collections.unmodifiableNavigableMap(seriesCopy))
    }

    fun add(time: Long, increment: Int) {
        data.merge(time, increment) { old, inc -> old + inc }
    }

    fun merge(another: DiffSeries) {
        another.data.forEach { time, increment ->
            add(time, increment)
        }
    }

    override fun toString(): String {
        return "DiffSeriesBuilder($data)"
    }
}
