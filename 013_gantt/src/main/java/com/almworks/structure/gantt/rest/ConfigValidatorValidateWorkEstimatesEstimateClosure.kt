package com.almworks.structure.gantt.rest

/**
 * The default time-tracking estimate must not be negative.
 */
internal class ConfigValidatorValidateWorkEstimatesEstimateClosure(private val receiver: ConfigValidator.Companion) : (Long) -> Boolean {
  /**
   * Holds the companion only to reach its shared nonNegative check.
   */
  override fun invoke(value: Long): Boolean = receiver.nonNegative(value)
}
