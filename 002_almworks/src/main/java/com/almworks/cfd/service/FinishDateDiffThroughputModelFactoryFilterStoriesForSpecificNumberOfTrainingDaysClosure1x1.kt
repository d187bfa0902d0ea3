/*
 * Tracing callback for the training-window step that logs the day count and cutoff timestamp. It
 * then reports whether no stories, all stories, or only the last ones were kept, dumping the kept
 * stories in a subsection.
 */
package com.almworks.cfd.service

import com.almworks.cfd.util.CalculationTracer

internal class FinishDateDiffThroughputModelFactoryFilterStoriesForSpecificNumberOfTrainingDaysClosure1x1(
    val trainingDays: Int?,
    val cutoffMillis: Long,
    val cutIndex: Int,
    val stories: List<Story>,
    val result: List<Story>
) : (CalculationTracer) -> Unit {
    override fun invoke(tracer: CalculationTracer) {
        with(tracer) {
            log("Counting back %d days from simulation date. Cutoff completion date: %s", trainingDays, timestamp(cutoffMillis))
            when {
                // cutIndex equal to the list size means the window produced an empty result.
                cutIndex == stories.size -> log("No stories within the period - no training data!")
                result.size == stories.size -> log("Using all %d stories", stories.size)
                else -> subsection("Using %d last stories", result.size) { sub -> dumpStories(result, sub) }
            }
        }
    }
}
