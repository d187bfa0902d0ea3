package com.almworks.structure.gantt

import com.almworks.structure.gantt.estimate.EstimationSettings
import java.util.function.Supplier

/**
 * Where a row's value comes from when both time tracking and a custom estimate are on: the preferred source when the
 * row has a value there, else the other one that has; with neither, the custom estimate's side (progress by
 * resolution, no estimate).
 */
class EstimationStrategyResolvingDelegate(private val config: EstimationSettings) {
    fun <T> resolve(hasTimeTracking: Boolean, hasCustomEstimate: Boolean, timeTracking: Supplier<T>, customEstimate: Supplier<T>): T =
        if (config.shouldPreferCustomEstimate()) {
            // When preferring the custom estimate, time tracking is used only if the row has it
            // and has no custom estimate; only the chosen supplier is called.
            if (hasCustomEstimate || !hasTimeTracking) customEstimate.get() else timeTracking.get()
        } else {
            // When neither source is present, this also falls to the custom estimate.
            if (hasTimeTracking) timeTracking.get() else customEstimate.get()
        }
}
