package com.almworks.structure.gantt.rest

import java.util.concurrent.TimeUnit
import java.util.function.Consumer

/**
 * A default custom estimate over 10000 hours (the largest default estimate) is reported on its field.
 */
internal class ConfigValidatorValidateWorkEstimatesClosure3x3(private val validator: ConfigValidator) : Consumer<Long> {
  override fun accept(estimate: Long) {
    // Compared in milliseconds: 10000 hours is 36,000,000,000 ms. The message shows hours. Exactly
    // that value passes.
    validator.checkField(estimate <= TimeUnit.HOURS.toMillis(10000L), "defaultEstimateCEms") {
      validator.getTextInCurrentUserLocale("s.gantt.config.dialog.defaultEstimate.tooBig", 10000L)
    }
  }
}
