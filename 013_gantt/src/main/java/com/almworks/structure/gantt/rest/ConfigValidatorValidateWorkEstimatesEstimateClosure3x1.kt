package com.almworks.structure.gantt.rest

/**
 * The default story-point estimate must not be negative.
 */
internal class ConfigValidatorValidateWorkEstimatesEstimateClosure3x1(private val receiver: ConfigValidator.Companion) : (Long) -> Boolean {
  /**
   * The same check as the time-tracking estimate, on story points.
   */
  override fun invoke(value: Long): Boolean = receiver.nonNegative(value)
}
