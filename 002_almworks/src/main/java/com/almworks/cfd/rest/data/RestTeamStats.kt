package com.almworks.cfd.rest.data

/**
 * One team's forecast: its completion (or the reason there is none), story counts and weekly
 * throughput, raw and as adjusted by the user.
 */
class RestTeamStats {
    var completed: Boolean = false
    var ignore: Boolean = false
    var completion: RestSimulatedDate? = null
    var predictionProblem: String? = null
    var totalStories: Int? = null
    var predictedStories: Int? = null
    var predictedStoriesRaw: Int? = null
    /**
     * Each adjustment is the user's percent; the raw values are the ones before it is applied.
     */
    var predictedStoriesAdjustment: Int? = null
    var throughput: Double? = null
    var throughputRaw: Double? = null
    var throughputAdjustment: Int? = null
}
