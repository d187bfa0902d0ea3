package com.almworks.structure.gantt.estimate

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.services.Result
import com.atlassian.annotations.PublicApi
import java.time.Duration
import java.util.Collections

@PublicApi
interface EstimateProvider<EstimateUpdateParameters> {
    /**
     * Returns estimates of the given row, built from the values of the required attributes.
     */
    fun getEstimates(rowId: Long, valuesProvider: AttributeValuesProvider): Estimates
    /**
     * Used when a row has no usable estimate.
     */
    val defaultEstimate: Duration
    val attributeSpec: AttributeSpec<*>
    fun getRequiredAttributesList(): List<AttributeSpec<*>>
    /**
     * A null estimate clears the value; the supplier is only for providers that need time spent.
     */
    fun updateEstimate(estimate: Duration?, timeSpentSupplier: () -> Duration): Result<EstimateUpdateParameters>
    fun removeEstimate(timeSpentSupplier: () -> Duration): Result<EstimateUpdateParameters>
    val descriptor: EstimateProviderDescriptor
    /**
     * Returns computed estimates in format where each value is mapped to a calculation strategy
     * @param rowId - id of row
     * @param valuesProvider - base for building estimates
     * @return [Map] needed estimates separated by calculation strategy
     */
    fun getEstimatesByStrategy(rowId: Long, valuesProvider: AttributeValuesProvider): Map<EstimateProviderDescriptor, Estimates> {
        // Default for single-source providers: one entry keyed by this provider's own descriptor.
        return Collections.singletonMap(descriptor, getEstimates(rowId, valuesProvider))
    }
}
