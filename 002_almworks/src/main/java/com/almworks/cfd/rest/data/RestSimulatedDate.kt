package com.almworks.cfd.rest.data

/**
 * A forecast completion date: the mean and its standard deviation, in epoch milliseconds.
 */
class RestSimulatedDate {
    var mean: Long = 0
    var deviation: Long = 0

    companion object {
        /**
         * JvmStatic lets Java callers call RestSimulatedDate.fromValues directly, without going
         * through Companion.
         */
        @JvmStatic
        fun fromValues(mean: Long, deviation: Long): RestSimulatedDate {
            val r = RestSimulatedDate()
            r.mean = mean
            r.deviation = deviation
            return r
        }
    }
}
