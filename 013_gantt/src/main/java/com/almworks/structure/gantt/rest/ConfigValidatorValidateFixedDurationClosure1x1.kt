package com.almworks.structure.gantt.rest

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.config.CustomEstimateFormat
import java.util.function.Consumer

/**
 * The fixed duration's attribute must fit the chosen duration format.
 */
internal class ConfigValidatorValidateFixedDurationClosure1x1(
  private val validator: ConfigValidator,
  private val format: CustomEstimateFormat<*>
) : Consumer<AttributeSpec<*>> {
  override fun accept(spec: AttributeSpec<*>) {
    // Reported under "fixedDurationFormat". The custom estimate uses the same check.
    validator.validateFormat("fixedDurationFormat", spec, format)
  }
}
