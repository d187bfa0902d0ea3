package com.almworks.structure.gantt.rest

/**
 * The default custom estimate must not be negative.
 */
internal class ConfigValidatorValidateWorkEstimatesEstimateClosure3x2(private val receiver: ConfigValidator.Companion) : (Long) -> Boolean {
  /**
   * The same check as the other default estimates, on custom estimates.
   */
  override fun invoke(value: Long): Boolean = receiver.nonNegative(value)
}
