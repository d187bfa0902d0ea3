package com.almworks.cfd.rest.data

/**
 * A user's adjustment of one team's simulation: throughput and predicted stories, in percent.
 */
class RestAdjustment {
    /**
     * Both values are null when the request leaves them out.
     */
    var throughput: Int? = null
    var predictedStories: Int? = null
}
