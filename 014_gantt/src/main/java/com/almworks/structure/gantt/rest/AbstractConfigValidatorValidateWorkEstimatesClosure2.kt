/*
 * Checks the work-estimate settings in a parameter map for one chosen estimate format, and hands
 * each condition, field name and localized message to the validator's checkField. Story points
 * need a positive coefficient of at least 0.001 and, when defaults are on, a non-negative default
 * whose product with the coefficient stays within 10000. Every other format needs only a default
 * in milliseconds of at most 10000 hours. The constructor supplies the validator, params, default
 * flag and optional custom spec, and accept runs the checks.
 */
package com.almworks.structure.gantt.rest

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.config.CustomEstimateFormat

import java.util.Optional
import java.util.function.Consumer

internal class AbstractConfigValidatorValidateWorkEstimatesClosure2(private val validator: AbstractConfigValidator, private val params: Map<String, Any>, private val defaultEstimateUsed: Boolean, private val customEstimateSpec: Optional<AttributeSpec<*>>) : Consumer<CustomEstimateFormat<*>> {
  override fun accept(formatValue: CustomEstimateFormat<*>) {
    if (formatValue == CustomEstimateFormat.STORY_POINTS) {
      val ratio = validator.checkValueField(params, "storyPointsCoefficient", validator.doubleParser, { value: Double -> AbstractConfigValidator.positiveAndGreaterThanZero(value) },
        validator.getTextInCurrentUserLocale("s.gantt.config.dialog.storyPointsCoefficient.empty"),
        validator.getTextInCurrentUserLocale("s.gantt.config.dialog.storyPointsCoefficient.invalid"))
      // Runs only if the coefficient parsed and passed the positive check; 0.0005 passes that
      // check but fails this one.
      ratio.ifPresent { minSpPerUnit ->
        validator.checkField(minSpPerUnit >= 0.001, "storyPointsCoefficient",
          validator.getTextInCurrentUserLocale("s.gantt.config.dialog.storyPointsCoefficient.tooSmall", 0.001))
      }
      // Reads the default only when defaults are in use; an empty Optional skips the combined
      // bound below.
      val estimate = if (defaultEstimateUsed) {
        validator.checkValueField(params, "defaultEstimateSP", AbstractConfigValidator.longParser, AbstractConfigValidator.Companion::nonNegative,
          validator.getTextInCurrentUserLocale("s.gantt.config.dialog.defaultEstimateSP.empty"),
          validator.getTextInCurrentUserLocale("s.gantt.config.dialog.defaultEstimateSP.invalid"))
      } else {
        Optional.empty()
      }
      // Runs only when both values parsed. For example, 20000 points at coefficient 0.5 gives
      // 10000 and passes, while 20001 fails.
      if (estimate.isPresent && ratio.isPresent) {
        val doubleValue = estimate.get().toDouble()
        val ratioValue = ratio.get()
        // story points times the coefficient must not exceed 10000
        validator.checkField(
          doubleValue * ratioValue.toDouble() <= 10000L, "defaultEstimateSP",
          validator.getTextInCurrentUserLocale("s.gantt.config.dialog.defaultEstimate.tooBig", 10000L))
      }
    } else {
      val estimate = if (defaultEstimateUsed) {
        validator.checkValueField(params, "defaultEstimateCEms", AbstractConfigValidator.longParser, AbstractConfigValidator.Companion::nonNegative,
          validator.getTextInCurrentUserLocale("s.gantt.config.dialog.defaultEstimateCE.empty"),
          validator.getTextInCurrentUserLocale("s.gantt.config.dialog.defaultEstimateCE.invalid"))
      } else {
        Optional.empty()
      }
      // The bound is 10000 hours in milliseconds, which is 36,000,000,000.
      estimate.ifPresent { estimateValue ->
        validator.checkField(estimateValue <= java.util.concurrent.TimeUnit.HOURS.toMillis(10000L), "defaultEstimateCEms",
          validator.getTextInCurrentUserLocale("s.gantt.config.dialog.defaultEstimate.tooBig", 10000L))
      }
    }
    // The format is checked against the custom spec whichever branch ran, and is skipped when no
    // spec is present.
    customEstimateSpec.ifPresent { spec -> validator.validateFormat("customEstimateFormat", spec, formatValue) }
  }
}
