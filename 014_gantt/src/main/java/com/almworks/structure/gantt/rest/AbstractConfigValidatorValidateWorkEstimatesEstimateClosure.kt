/*
 * Wraps the companion's nonNegative check as a function that tests Long estimate values.
 */
package com.almworks.structure.gantt.rest

internal class AbstractConfigValidatorValidateWorkEstimatesEstimateClosure(private val receiver: AbstractConfigValidator.Companion) : (Long) -> Boolean {
    override fun invoke(value: Long) = receiver.nonNegative(value)
}
