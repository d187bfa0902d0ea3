/*
 * Turns one custom attribute per row into estimates through a duration converter. The checked
 * estimate drops negative values and values above a millisecond limit. The unsafe estimate keeps
 * the converter's raw reading without those checks. Writes go straight to the supplied updater,
 * and removal is an update with a null estimate.
 */
package com.almworks.structure.gantt.estimate

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.util.ConsiderateLogger
import com.almworks.structure.gantt.estimate.converter.CustomFieldDurationConverter
import com.almworks.structure.gantt.services.Result
import java.time.Duration
import java.util.Optional
import org.slf4j.LoggerFactory

internal class CustomFieldEstimateProvider<T, EstimateUpdateParameters>(private val customEstimateSpec: AttributeSpec<T>,
                                                              private val settings: EstimationSettings,
                                                              private val durationConverter: CustomFieldDurationConverter<T>,
                                                              override val defaultEstimate: Duration,
                                                              private val updater: CustomEstimateUpdater<EstimateUpdateParameters>,
                                                              maxTextEstimate: Long) : EstimateProvider<EstimateUpdateParameters> {
    companion object {
        private val LOG = LoggerFactory.getLogger(CustomFieldEstimateProvider::class.java)
        private val considerateLogger: ConsiderateLogger = ConsiderateLogger(LOG)
    }

    override val descriptor: EstimateProviderDescriptor
        get() = EstimateProviderDescriptor(EstimateType.CUSTOM_FIELD, settings)

    /**
     * The constructor argument is in milliseconds and is converted once here: 3_600_000 gives one
     * hour, so a field reading of two hours is rejected.
     */
    private val maxTextEstimate = Duration.ofMillis(maxTextEstimate)

    /**
     * Returns empty when the converter yields null, when the reading is negative, or when it is
     * above the limit. The check is strict, so a reading exactly at the limit is kept. An
     * oversized reading is also logged under a fixed key together with the row id.
     */
    private fun getEstimate(rowId: Long, value: T): Optional<Duration> {
        return durationConverter.fromFieldValue(value, null)
            ?.let { estimate ->
                val isEstimateTooBig = estimate > maxTextEstimate
                if (isEstimateTooBig) {
                    considerateLogger.info("custom-field-estimate-provider", "rowid:$rowId task estimate \"$estimate\" exceeded max duration")
                }
                Optional.ofNullable(if (estimate.isNegative || isEstimateTooBig) null else estimate) }
            ?: Optional.empty()
    }

    /**
     * A missing attribute value gives Custom.NONE. Otherwise the result combines the checked
     * estimate, the unchecked converter reading and the story points.
     */
    override fun getEstimates(rowId: Long, valuesProvider: AttributeValuesProvider): Estimates {
        val value = valuesProvider.get(rowId, customEstimateSpec)
        return if (value != null){
            val estimate = getEstimate(rowId, value)
            val estimateUnsafe = Optional.ofNullable(durationConverter.fromFieldValueUnsafe(value))
            Estimates.Custom(estimate, estimateUnsafe, durationConverter.getStoryPoints(value))
        } else Estimates.Custom.NONE
    }

    override fun getRequiredAttributesList(): List<AttributeSpec<*>> = listOf(customEstimateSpec)

    /**
     * The updater's result is returned as is, and timeSpentSupplier is not used.
     */
    override fun updateEstimate(estimate: Duration?,timeSpentSupplier : () -> Duration): Result<EstimateUpdateParameters> =
        //TODO No(!) checks are performed here
        updater.update(estimate)


    override fun removeEstimate(timeSpentSupplier : () -> Duration) : Result<EstimateUpdateParameters> =
        updateEstimate(null,timeSpentSupplier)

    override val attributeSpec: AttributeSpec<T>
        get() = customEstimateSpec
}
