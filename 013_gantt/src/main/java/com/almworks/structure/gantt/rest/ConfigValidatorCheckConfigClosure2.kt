package com.almworks.structure.gantt.rest

/**
 * A resource capacity must be greater than zero.
 */
internal object ConfigValidatorCheckConfigClosure2 : (Double) -> Boolean {
  /**
   * Uses the validator's shared positivity check, as the coefficient check does.
   */
  override fun invoke(value: Double): Boolean = ConfigValidator.positiveAndGreaterThanZero(value)
}
