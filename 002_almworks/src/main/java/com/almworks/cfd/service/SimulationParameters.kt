package com.almworks.cfd.service

import java.time.Instant
import java.util.TimeZone

/**
 * What a simulation is run with: the moment it counts from, the user's time zone, the number of
 * runs, per-team adjustments, and the threshold under which a team is ignored.
 */
interface SimulationParameters {
    /**
     * The moment is given rather than read from the clock.
     */
    val now: Instant
    val timeZone: TimeZone
    val simulations: Int
    val adjustments: Map<String, TeamAdjustment>
    val ignoreThreshold: Int
}
