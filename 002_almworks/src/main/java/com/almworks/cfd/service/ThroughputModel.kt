package com.almworks.cfd.service

import org.apache.commons.math3.distribution.IntegerDistribution

/**
 * Every lookup is per team and may return null when the team has no usable statistics.
 */
interface ThroughputModel {

    /**
     * Estimates throughput (finished work items per week) using recorded statistics.
     */
    fun getThroughput(teamId: String): Double?

    /**
     * Estimates throughput (finished work items per week) using raw recorded statistics.
     */
    fun getThroughputRaw(teamId: String): Double?

    /**
     * Provides the probability distribution of completion intervals for the team.
     */
    fun getDistribution(teamId: String): IntegerDistribution?

}
