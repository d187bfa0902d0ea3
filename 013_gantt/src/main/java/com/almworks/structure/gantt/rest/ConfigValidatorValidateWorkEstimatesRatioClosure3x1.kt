package com.almworks.structure.gantt.rest

/**
 * The story-points coefficient must be greater than zero.
 */
internal object ConfigValidatorValidateWorkEstimatesRatioClosure3x1 : (Double) -> Boolean {
  /**
   * The same check as the resource capacity, applied to the coefficient.
   */
  override fun invoke(value: Double): Boolean = ConfigValidator.positiveAndGreaterThanZero(value)
}
