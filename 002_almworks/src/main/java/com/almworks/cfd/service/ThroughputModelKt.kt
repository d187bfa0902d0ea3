/*
 * Averages each key's list of intervals and derives weekly throughput by dividing a week's seconds
 * by the average interval.
 */
@file:JvmName("ThroughputModelKt")

package com.almworks.cfd.service

import com.almworks.cfd.util.doubleSeconds
import com.almworks.cfd.util.millis

import java.util.concurrent.TimeUnit

const val MAX_GEOMETRIC_PROBABILITY = 0.1

const val EPSILON = 1.0E-6

fun Story.millis() = whenCompleted?.toEpochMilli()
        ?: throw IllegalStateException("Story has no finish date")

/**
 * @return null for a key whose list is empty
 */
fun Map<String, List<Long>>.getAverageSeconds(): Map<String, Double?> {
    val intervals = this
    val result = mutableMapOf<String, Double?>()
    for ((mapKey, mapValue) in intervals) {
        // The average of an empty list is NaN, so that key is stored as null.
        val averageMillis = mapValue.average().let { if (it.isNaN()) null else it }?.millis()
        result.put(mapKey, averageMillis?.doubleSeconds())
    }
    return result
}

/**
 * Null, NaN or near-zero averages give null. For example, 86400 gives 604800 / 86400 = 7.0.
 */
fun getWeeklyThroughput(averageInterval: Double?) =
        if (averageInterval == null || !(averageInterval > EPSILON)) null
        else (TimeUnit.DAYS.toSeconds(7) / averageInterval)
