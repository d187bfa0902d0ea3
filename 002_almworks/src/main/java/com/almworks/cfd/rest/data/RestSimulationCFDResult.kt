package com.almworks.cfd.rest.data

/**
 * The forecast answer: the overall chart and one per team, team statistics, the overall
 * completion, the delivery target date and, when tracing is on, the calculation trace.
 */
class RestSimulationCFDResult {
    var deliveryTargetDate: Long? = null
    var overallChart: RestCFD? = null
    var teamCharts: Map<String, RestCFD> = emptyMap()
    var teamStats: Map<String, RestTeamStats> = emptyMap()
    var completion: RestSimulatedDate? = null
    /**
     * Null unless tracing was on, so clients must not depend on it.
     */
    var trace: String? = null
}
