/*
 * Reads a row's fixed duration from one custom field and writes new durations back through an
 * updater. Reading looks up the row's value for durationSpec in the AttributeValuesProvider and
 * turns it into a Duration with the CustomFieldDurationConverter. Writing goes only through the
 * FixedDurationUpdater. adjustDuration normalises a duration with the same converter that reads
 * values.
 */
package com.almworks.structure.gantt.estimate

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.estimate.converter.CustomFieldDurationConverter
import com.almworks.structure.gantt.services.Result
import org.jetbrains.annotations.Contract
import java.time.Duration

internal class FixedDurationProviderImpl<EstimateUpdateParameters, T> (
        private val durationConverter: CustomFieldDurationConverter<T>,
        private val durationSpec: AttributeSpec<*>?,
        private val updater: FixedDurationUpdater<EstimateUpdateParameters>
) : FixedDurationProvider<EstimateUpdateParameters> {
    override fun getFixedDuration(rowId: Long, valuesProvider: AttributeValuesProvider): Duration? {
        val value = valuesProvider[rowId, durationSpec]
        // A missing value gives null, meaning no fixed duration; otherwise the raw value is cast
        // to the converter's field type and converted.
        return value?.let { durationConverter.fromFieldValueUnsafe(it as T) }
    }

    override fun getAttributeSpec(): AttributeSpec<*>? {
        return durationSpec
    }

    /**
     * Suspend only to match the interface; the body is a plain synchronous call to the updater.
     */
    override suspend fun updateFixedDuration(duration: Duration?): Result<EstimateUpdateParameters>
            = updater.update(duration)

    @Contract("!null -> !null; null -> null")
    override fun adjustDuration(duration: Duration?): Duration? {
        return durationConverter.adjustDuration(duration)
    }
}
