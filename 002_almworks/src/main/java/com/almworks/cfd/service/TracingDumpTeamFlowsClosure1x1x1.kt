/*
 * Acts as a function of a CalculationTracer that writes one subsection per state of the diff flow
 * model, each holding a table of dated increments.
 */
package com.almworks.cfd.service

import com.almworks.cfd.util.CalculationTracer

internal class TracingDumpTeamFlowsClosure1x1x1(private val dfm: DiffFlowModel<IssueState>) : (CalculationTracer) -> Unit {
    override fun invoke(tracer: CalculationTracer) {
        for ((state, series) in dfm.series) {
            // The spread operator passes the state and its point count as the format arguments for
            // the title.
            tracer.subsection("State:%s (%d points)", *arrayOf(state, series.data.size)) { t ->
                if (series.data.isNotEmpty()) {
                    t.tableRow("Timestamp", "Increment")
                    for ((ts, inc) in series.data) {
                        // positive increments get an explicit '+' sign
                        t.tableRow(String.format("%tF", ts), if (inc > 0) "+$inc" else "$inc")
                    }
                }
            }
        }
    }
}
