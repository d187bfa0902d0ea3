/*
 * Function object that, given a tracer, opens a subsection titled with the team and runs the
 * filtering closure inside it.
 */
package com.almworks.cfd.service

import com.almworks.cfd.util.CalculationTracer

internal class FinishDateDiffThroughputModelFactoryFilterStoriesForSpecificNumberOfTrainingDaysClosure(
  private val team: String,
  private val trainingDays: Int?,
  private val cutoffMillis: Long,
  private val cutIndex: Int,
  private val stories: List<Story>,
  private val result: List<Story>
) : (CalculationTracer) -> Unit {

  override fun invoke(tracer: CalculationTracer) {
    tracer.subsection("Filtering Training Date: Team %s", team) {
      // All five constructor values pass through unchanged, and the block's own argument, not the
      // outer tracer, is handed on.
      FinishDateDiffThroughputModelFactoryFilterStoriesForSpecificNumberOfTrainingDaysClosure1x1(
        trainingDays,
        cutoffMillis,
        cutIndex,
        stories,
        result
      ).invoke(it)
    }
  }
}
