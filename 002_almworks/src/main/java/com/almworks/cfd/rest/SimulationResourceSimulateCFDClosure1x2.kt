/*
 * Writes the past per-team diff flows into the calculation trace when run as a tracing callback.
 */
package com.almworks.cfd.rest

import com.almworks.cfd.service.DiffFlowModel
import com.almworks.cfd.service.IssueState
import com.almworks.cfd.service.dumpTeamFlows
import com.almworks.cfd.util.CalculationTracer

class SimulationResourceSimulateCFDClosure1x2(private val teamFlows: Map<String, DiffFlowModel<IssueState>>) : (CalculationTracer) -> Unit {
    override fun invoke(it: CalculationTracer) {
        dumpTeamFlows("Past CFD - Diff Flow", it, teamFlows)
    }
}
