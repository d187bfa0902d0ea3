package com.almworks.structure.gantt.rest

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.config.CustomEstimateFormat
import java.util.function.Consumer

/**
 * The custom estimate's attribute must fit the chosen estimate format.
 */
internal class ConfigValidatorValidateWorkEstimatesClosure3x4(
  private val validator: ConfigValidator,
  private val format: CustomEstimateFormat<*>
) : Consumer<AttributeSpec<*>> {
  override fun accept(spec: AttributeSpec<*>) {
    // The same check as the fixed duration, reported under "customEstimateFormat" instead.
    validator.validateFormat("customEstimateFormat", spec, format)
  }
}
