/*
 * Fixes the inputs one simulation run uses: the current instant, the user's time zone, the number
 * of simulations, per-team adjustments and the ignore threshold. All values are set once in init,
 * so every step reading them in the same request sees the same instant and settings.
 */
package com.almworks.cfd.rest

import com.almworks.cfd.rest.data.RestSimulationParameters
import com.almworks.cfd.service.SimulationParameters
import com.almworks.cfd.service.TeamAdjustment
import com.atlassian.jira.user.ApplicationUser
import java.time.Instant
import java.util.TimeZone

class SimulationResourceSimulateCFDSimulationParamsClosure1x1(resource: SimulationResource, user: ApplicationUser?, request: RestSimulationParameters,
                           override val ignoreThreshold: Int) : SimulationParameters {
    override val now: Instant
    override val timeZone: TimeZone
    override val simulations: Int
    override val adjustments: Map<String, TeamAdjustment>

    init {
        // Captured once at construction, not on each read.
        now = Instant.now()
        timeZone = resource.timezoneManager.getTimeZoneforUser(user)
        // A missing simulation count defaults to 50.
        simulations = request.simulations ?: 50
        // Each adjustment is converted with TeamAdjustment.from; a missing map gives an empty one,
        // and if keys repeat, toMap keeps the last.
        adjustments = request.adjustments?.map { (k, v) -> k to TeamAdjustment.from(v) }?.toMap() ?: emptyMap()
    }
}
