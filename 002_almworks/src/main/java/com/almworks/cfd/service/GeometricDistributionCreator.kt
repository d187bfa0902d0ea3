/*
 * Creates a geometric distribution with success probability 1/mean, never above 0.1, so means
 * below 10 act as 10.
 */
package com.almworks.cfd.service

import kotlin.math.min
import org.apache.commons.math3.distribution.GeometricDistribution

class GeometricDistributionCreator : DistributionCreator {
    override fun create(mean: Double): GeometricDistribution {
        return GeometricDistribution(min(1.0 / mean, 0.1))
    }
}
