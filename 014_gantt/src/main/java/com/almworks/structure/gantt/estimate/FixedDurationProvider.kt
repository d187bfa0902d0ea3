package com.almworks.structure.gantt.estimate

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.services.Result
import java.time.Duration

/**
 * The fixed duration of a chart's rows: read from the rows' attribute values, written through the update
 * parameters of the estimate's storage.
 */
interface FixedDurationProvider<EstimateUpdateParameters> : DurationAdjuster {
    /**
     * Nullable, like updateFixedDuration's argument; adjustDuration also passes null through by
     * default.
     */
    fun getFixedDuration(rowId: Long, valuesProvider: AttributeValuesProvider): Duration?

    fun getAttributeSpec(): AttributeSpec<*>?

    suspend fun updateFixedDuration(duration: Duration?): Result<EstimateUpdateParameters>
}
