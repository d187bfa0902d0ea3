package com.almworks.cfd.service

/**
 * A simulated completion moment: the mean of the runs and their standard deviation, in epoch
 * milliseconds.
 */
data class SimulatedDate(val mean: Long, val deviation: Long)
