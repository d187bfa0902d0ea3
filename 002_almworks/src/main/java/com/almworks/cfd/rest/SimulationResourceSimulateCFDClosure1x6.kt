/*
 * Writes the overall predictive chart, then each team's chart, into the calculation trace.
 */
package com.almworks.cfd.rest

import com.almworks.cfd.service.FlowSeries
import com.almworks.cfd.service.IssueState
import com.almworks.cfd.service.dumpChart
import com.almworks.cfd.util.CalculationTracer

class SimulationResourceSimulateCFDClosure1x6(private val overallFlowSeries: FlowSeries<IssueState>, private val teamFlowSeries: Map<String, FlowSeries<IssueState>>) : (CalculationTracer) -> Unit {
    override fun invoke(it: CalculationTracer) {
        dumpChart("Overall PCFD", overallFlowSeries, it)
        // Team charts are grouped in one subsection and labelled "Team " plus the team key, in the
        // map's iteration order.
        it.subsection("Per-Team PCFD") { t ->
            for ((team, s) in teamFlowSeries) {
                dumpChart("Team " + team, s, t)
            }
        }
    }
}
