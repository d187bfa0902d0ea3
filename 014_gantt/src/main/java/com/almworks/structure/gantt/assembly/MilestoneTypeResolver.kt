/*
 * Works out which rows must be drawn as milestones, whatever type they would otherwise get. warmUp
 * has to run first: it asks the config to split the rows into groups by slice params, and builds
 * estimate, fixed-duration, scheduling and attribute-value providers once for each group. A row is
 * recorded when its estimate or fixed duration is zero, or its manual start equals its manual
 * finish. resolveType then only checks the recorded set, and throws if warmUp has not run.
 */
package com.almworks.structure.gantt.assembly

import com.almworks.integers.LongList
import com.almworks.integers.LongOpenHashSet
import com.almworks.integers.LongSet
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.attributes.ManualDateTime
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.SchedulingField
import com.almworks.structure.gantt.config.SliceParams
import com.almworks.structure.gantt.estimate.AttributeValuesProvider
import com.almworks.structure.gantt.estimate.EstimateProviderFactory
import com.almworks.structure.gantt.log.debug
import java.time.Duration
import java.time.Instant
import org.slf4j.LoggerFactory

class MilestoneTypeResolver(
    val config: Config<*>,
    val estimateProviderFactory: EstimateProviderFactory<*>,
    val sliceValueProvider: (SliceParams, LongList) -> AttributeValuesProvider
) : BarTypeResolver {
    private val logger = LoggerFactory.getLogger(MilestoneTypeResolver::class.java)
    /**
     * Null until warmUp; each warmUp replaces the whole set rather than adding to it.
     */
    private var milestones: LongSet? = null

    override fun resolveType(rowId: Long): BarTypeResolution? {
        // Rows outside the set get null, so another resolver can decide their type; rows inside
        // get a resolution that cannot be changed.
        return (milestones ?: throw NullPointerException("warmUp required first")).takeIf { rowId in it }?.let {
            debug(logger) { "Overrode row $rowId type to milestone due to zero estimate." }
            BarType.MILESTONE.toUnchangeableResolution()
        }
    }

    override fun warmUp(rows: LongSet) {
        val milestonesToSet = LongOpenHashSet()
        for ((params, rowsForParams) in config.getParams(rows)) {
            val estimationSettings = config.getEstimationSettings(params)
            val estimateProvider = estimateProviderFactory.createProvider(estimationSettings)
            val fixedDurationProvider = estimateProviderFactory.createFixedDurationProvider(estimationSettings)
            val schedulingSettings = config.getSchedulingSettings(params)
            val attributeValuesProvider = sliceValueProvider(params, rowsForParams)
            rowsForParams.forEach { iterator ->
                val rowId = iterator.value()
                val estimatedDuration = estimateProvider.getEstimates(rowId, attributeValuesProvider).estimate.orElse(null)
                val fixedDuration = fixedDurationProvider.getFixedDuration(rowId, attributeValuesProvider)
                val startManual = getManualDate(rowId, schedulingSettings.start, attributeValuesProvider)
                val finishManual = getManualDate(rowId, schedulingSettings.finish, attributeValuesProvider)

                // && binds tighter than ||, so the last test needs a non-null start equal to the
                // finish; for example, a missing estimate with start and finish both set to the
                // same instant still makes a milestone.
                val shouldBeMilestone = estimatedDuration == Duration.ZERO || fixedDuration == Duration.ZERO ||
                        startManual != null && startManual == finishManual
                // Distinct manual start and finish dates always keep the row from becoming a milestone
                val differentManualDates = startManual != null && finishManual != null && startManual != finishManual
                // Example: an estimate of zero with a manual start on one day and finish two days
                // later is not marked.
                if (shouldBeMilestone && !differentManualDates) {
                    milestonesToSet.add(rowId)
                }
            }
        }
        // The field is assigned only after every group is done, so an exception mid-loop leaves
        // the earlier set in place.
        milestones = milestonesToSet
    }
}
