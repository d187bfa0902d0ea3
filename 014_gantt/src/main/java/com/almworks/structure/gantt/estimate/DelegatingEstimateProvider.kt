/*
 * Combines a time-tracking provider and a custom-field provider into one estimation source. For
 * each row, reads query both providers, and EstimationStrategyResolvingDelegate picks one of the
 * two Estimates objects based on which sides hold a value. Writes, the default estimate and the
 * attribute spec follow shouldPreferCustomEstimate. Removal runs on both providers and merges
 * their parameters.
 */
package com.almworks.structure.gantt.estimate

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.EstimationStrategyResolvingDelegate
import com.almworks.structure.gantt.services.Result
import java.time.Duration
import java.util.Optional
import kotlin.reflect.KProperty1

/**
 * Used while estimation source is combined, to work with data from different sources
 * called time tracking and custom field
 */
class DelegatingEstimateProvider<EstimateUpdateParameters>(
    private val config: EstimationSettings,
    private val parametersMerger: EstimateUpdateParametersMerger<EstimateUpdateParameters>,
    private val ttCalculationStrategy: EstimateProvider<EstimateUpdateParameters>,
    private val customEstimateCalculationStrategy: EstimateProvider<EstimateUpdateParameters>
) : EstimateProvider<EstimateUpdateParameters> {

    override val descriptor: EstimateProviderDescriptor
        get() = EstimateProviderDescriptor(EstimateType.COMBINED, config)

    private val estimationResolver = EstimationStrategyResolvingDelegate(config)

    /**
     * Passes only presence flags for the chosen property, plus lambdas that supply the whole
     * Estimates object. Which object is returned is up to the resolver.
     */
    private fun resolve(ttEstimates: Estimates, customEstimates: Estimates,
                        property: KProperty1<Estimates, Optional<Duration>>) : Estimates {
        val hasTimeTrackingEstimate = property(ttEstimates).isPresent
        val hasCustomEstimate =  property(customEstimates).isPresent
        return estimationResolver.resolve(
            hasTimeTrackingEstimate, hasCustomEstimate ,{ ttEstimates }, { customEstimates }
        )
    }

    override fun getEstimates(rowId: Long, valuesProvider: AttributeValuesProvider): Estimates {
        val ttEstimates = ttCalculationStrategy.getEstimates(rowId, valuesProvider)
        val customEstimates = customEstimateCalculationStrategy.getEstimates(rowId, valuesProvider)

        // The unsafe and checked estimates are resolved separately, so they can come from
        // different providers. For example, a negative custom value leaves the custom estimate
        // empty while its unsafe estimate stays present.
        val estimateUnsafe = resolve(ttEstimates, customEstimates, Estimates::estimateUnsafe).estimateUnsafe
        return resolve(ttEstimates, customEstimates, Estimates::estimate)
            .withUnsafeEstimate(estimateUnsafe)
    }

    /**
     * Returns both providers' raw estimates, keyed by their descriptors, without resolving between
     * them.
     */
    override fun getEstimatesByStrategy(
        rowId: Long,
        valuesProvider: AttributeValuesProvider
    ): Map<EstimateProviderDescriptor, Estimates> {
        return mapOf(
            ttCalculationStrategy.descriptor to ttCalculationStrategy.getEstimates(rowId, valuesProvider),
            customEstimateCalculationStrategy.descriptor to customEstimateCalculationStrategy.getEstimates(rowId, valuesProvider)
        )
    }

    override val defaultEstimate: Duration
        get() = if (config.shouldPreferCustomEstimate()) customEstimateCalculationStrategy.defaultEstimate
        else ttCalculationStrategy.defaultEstimate

    /**
     * Custom-field attributes are listed first, and duplicates are kept.
     */
    override fun getRequiredAttributesList(): List<AttributeSpec<*>> =
        customEstimateCalculationStrategy.getRequiredAttributesList() + ttCalculationStrategy.getRequiredAttributesList()


    /**
     * Only the preferred provider is asked to update; the other is left untouched.
     */
    override fun updateEstimate(estimate: Duration?, timeSpentSupplier: () -> Duration): Result<EstimateUpdateParameters> =
        if (config.shouldPreferCustomEstimate())
            customEstimateCalculationStrategy.updateEstimate(estimate, timeSpentSupplier)
        else ttCalculationStrategy.updateEstimate(estimate, timeSpentSupplier)

    /**
     * Both removals always run before any result is checked. If both fail, the preferred
     * provider's failure is returned. If only one fails, that failure is returned. Otherwise, the
     * parameters are merged with the time-tracking ones first.
     */
    override fun removeEstimate(timeSpentSupplier: () -> Duration): Result<EstimateUpdateParameters> {
        val timeTrackingRemoveResult = ttCalculationStrategy.removeEstimate(timeSpentSupplier)
        val customEstimateRemoveResult = customEstimateCalculationStrategy.removeEstimate(timeSpentSupplier)

        if (!timeTrackingRemoveResult.isValid && !customEstimateRemoveResult.isValid) {
            return if(config.shouldPreferCustomEstimate()) customEstimateRemoveResult
            else timeTrackingRemoveResult
        } else if (!customEstimateRemoveResult.isValid) {
            return customEstimateRemoveResult
        } else if (!timeTrackingRemoveResult.isValid) {
            return timeTrackingRemoveResult
        }

        // These relies on a valid Result carrying a non-null value.
        val timeTrackingParams = timeTrackingRemoveResult.result!!
        val customEstimateUpdateParameters = customEstimateRemoveResult.result!!
        return Result.success(parametersMerger.merge(timeTrackingParams, customEstimateUpdateParameters))
    }

    override val attributeSpec: AttributeSpec<*>
        get() = if (config.shouldPreferCustomEstimate()) customEstimateCalculationStrategy.attributeSpec
        else ttCalculationStrategy.attributeSpec
}
