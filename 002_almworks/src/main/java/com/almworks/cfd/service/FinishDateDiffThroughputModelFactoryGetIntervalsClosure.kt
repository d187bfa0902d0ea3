/*
 * Function object that writes one tracer log line flagging the team as having not enough data,
 * with its count of completed stories.
 */
package com.almworks.cfd.service

import com.almworks.cfd.util.CalculationTracer

internal class FinishDateDiffThroughputModelFactoryGetIntervalsClosure(
  private val team: String,
  private val sortedCompletedStories: List<Story>
) : (CalculationTracer) -> Unit {

  override fun invoke(tracer: CalculationTracer) {
    tracer.log("!!! team %s: not enough data, %d completed stories", team, sortedCompletedStories.size)
  }
}
