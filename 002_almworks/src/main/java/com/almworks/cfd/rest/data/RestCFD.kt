package com.almworks.cfd.rest.data

/**
 * A cumulative flow chart: time points (epoch milliseconds), their dates as text, and per state
 * the number of issues at each point.
 */
class RestCFD {
    var timestamps: List<Long> = emptyList()
    var dateNames: List<String> = emptyList()
    /**
     * Each list holds one count per timestamp, in the order of timestamps.
     */
    var series: Map<String, List<Int>> = emptyMap()
}
