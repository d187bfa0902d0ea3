/*
 * Writes the predicted per-team diff flows into the calculation trace, reading the shared
 * reference only when invoked.
 */
package com.almworks.cfd.rest

import com.almworks.cfd.service.DiffFlowModel
import com.almworks.cfd.service.IssueState
import com.almworks.cfd.service.dumpTeamFlows
import com.almworks.cfd.util.CalculationTracer
import java.util.concurrent.atomic.AtomicReference

class SimulationResourceSimulateCFDClosure1x4(private val simulatedTeamFlows: AtomicReference<Map<String, DiffFlowModel<IssueState>>?>) : (CalculationTracer) -> Unit {
    override fun invoke(it: CalculationTracer) {
        // The map is read at call time, so it reflects whatever the reference holds then; a null
        // value would throw here.
        dumpTeamFlows("Predictive CFD - Diff Flow", it, simulatedTeamFlows.get()!!)
    }
}
