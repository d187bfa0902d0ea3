/*
 * Trims the early part of a flow series, either where items first reach a tenth of the final
 * total, moved back two weeks and logged, or at a given time.
 */
package com.almworks.cfd.service

import com.almworks.cfd.util.traceCalculation
import java.util.concurrent.TimeUnit

const val MINIMUM_CUTOFF_SIZE = 10
const val CUTOFF_PERCENTAGE = 0.1
const val ADDITIONAL_DAYS_BEFORE_CUTOFF = 14L

fun <State> cutoffLongLead(flowSeries: FlowSeries<State>): FlowSeries<State> {
  val total = flowSeries.lastState?.values?.sum() ?: 0
  if (total < MINIMUM_CUTOFF_SIZE) {
    return flowSeries
  }
  // For example, a final total of 50 gives 5.0, and the first time point whose counts over all
  // states sum to at least 5 is chosen.
  val cutoff = total * CUTOFF_PERCENTAGE
  val values = flowSeries.series.values
  val index = flowSeries.timePoints.indices.indexOfFirst { i -> values.sumBy { it[i] } >= cutoff }
  // If no point reaches it, or the very first one does, the series stays uncut.
  if (index <= 0) {
    return flowSeries
  }
  val cutoffTimestamp = flowSeries.timePoints[index] - TimeUnit.DAYS.toMillis(ADDITIONAL_DAYS_BEFORE_CUTOFF)
  traceCalculation {
    it.log("Cutoff: total stories %d; cutoff value %.1f; original start time %s; new start time %s", total, cutoff, it.timestamp(flowSeries.timePoints.firstOrNull()), it.timestamp(cutoffTimestamp))
  }
  return flowSeries.cutLead(cutoffTimestamp)
}

fun <State> cutoffLongLeadBasedOnOverallSeries(flowSeries: FlowSeries<State>, overallCutoff: Long?): FlowSeries<State> {
  if (overallCutoff == null) {
    return flowSeries
  }
  return flowSeries.cutLead(overallCutoff)
}
