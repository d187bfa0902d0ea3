/*
 * Accepts a maximum-capacity value only when MaxCapacityResolver.isValidMaxCapacity approves it.
 */
package com.almworks.structure.gantt.rest

import com.almworks.structure.gantt.config.MaxCapacityResolver

internal object AbstractConfigValidatorValidateMaxUnitsClosure : (Double) -> Boolean {
  override fun invoke(value: Double) = MaxCapacityResolver.isValidMaxCapacity(value)
}
