package com.almworks.structure.gantt.rest

import java.util.function.Consumer

/**
 * A story-points coefficient below 0.001 (the smallest ratio) is reported on its field.
 */
internal class ConfigValidatorValidateWorkEstimatesClosure3x1(private val validator: ConfigValidator) : Consumer<Double> {
  override fun accept(minSpPerUnit: Double) {
    // Exactly 0.001 passes. The same constant appears in the message, so keep the two in step.
    validator.checkField(minSpPerUnit >= 0.001, "storyPointsCoefficient") {
      validator.getTextInCurrentUserLocale("s.gantt.config.dialog.storyPointsCoefficient.tooSmall", 0.001)
    }
  }
}
