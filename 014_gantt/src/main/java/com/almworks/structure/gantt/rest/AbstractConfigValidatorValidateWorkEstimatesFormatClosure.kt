/*
 * Accepts every custom estimate format without condition, because invoke returns true for any
 * input.
 */
package com.almworks.structure.gantt.rest

import com.almworks.structure.gantt.config.CustomEstimateFormat

internal object AbstractConfigValidatorValidateWorkEstimatesFormatClosure : (CustomEstimateFormat<*>) -> Boolean {
    override fun invoke(format: CustomEstimateFormat<*>) = true
}
