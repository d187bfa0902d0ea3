/*
 * For each attribute spec passed in, reads the fixedDurationFormat parameter as a custom estimate
 * format and, when it is present and valid, checks that format against the spec.
 */
package com.almworks.structure.gantt.rest

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.config.CustomEstimateFormat
import java.util.function.Consumer

internal class AbstractConfigValidatorValidateFixedDurationClosure(
  private val validator: AbstractConfigValidator,
  private val params: Map<String, Any>
) : Consumer<AttributeSpec<*>> {
  override fun accept(spec: AttributeSpec<*>) {
    // checkValueField gets the parser, a rule that rejects STORY_POINTS, and localized messages
    // for a missing value and for an invalid one; validateFormat runs only when a format comes
    // back.
    validator.checkValueField(
      params,
      "fixedDurationFormat",
      AbstractConfigValidator.customEstimateFormatParser,
      { f: CustomEstimateFormat<*> -> f != CustomEstimateFormat.STORY_POINTS },
      validator.getTextInCurrentUserLocale("s.gantt.config.dialog.attributeFormat.empty"),
      validator.getTextInCurrentUserLocale("s.gantt.config.dialog.attributeFormat.invalid")
    ).ifPresent { f ->
      validator.validateFormat("fixedDurationFormat", spec, f)
    }
  }

}
