/*
 * Writes the list of ignored team ids into its own trace subsection.
 */
package com.almworks.cfd.rest

import com.almworks.cfd.util.CalculationTracer

class SimulationResourceSimulateCFDClosure1x3(private val ignoredTeams: Set<String>) : (CalculationTracer) -> Unit {
    override fun invoke(t: CalculationTracer) {
        // Ids are joined with the default separator of joinToString.
        t.subsection("Ignored teams") {
            it.log("Teams: %s", ignoredTeams.joinToString())
        }
    }
}
