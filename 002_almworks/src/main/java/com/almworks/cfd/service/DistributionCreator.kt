/*
 * Produces an integer probability distribution from a given mean.
 */
package com.almworks.cfd.service

import org.apache.commons.math3.distribution.IntegerDistribution

interface DistributionCreator {
    fun create(mean: Double): IntegerDistribution
}
