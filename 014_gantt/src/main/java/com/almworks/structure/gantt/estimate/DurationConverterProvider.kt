/*
 * Supplies a custom-field duration converter for given settings and format, typed by the format's
 * value type.
 */
package com.almworks.structure.gantt.estimate

import com.almworks.structure.gantt.config.CustomEstimateFormat
import com.almworks.structure.gantt.estimate.converter.CustomFieldDurationConverter

interface DurationConverterProvider {
    fun <T> getCustomFieldDurationConverter(settings: EstimationSettings, format: CustomEstimateFormat<T>): CustomFieldDurationConverter<T>
}
