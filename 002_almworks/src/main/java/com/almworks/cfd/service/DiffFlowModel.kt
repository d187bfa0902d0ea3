/*
 * Holds per-state change series; lastPoint is the latest time in any series, else null.
 */
package com.almworks.cfd.service

class DiffFlowModel<State>(val series: Map<State, ImmutableDiffSeries>) {
    val lastPoint: Long? get() = series.asSequence().mapNotNull {
        it.value.lastTimePoint
    }.maxOrNull()
}
