/*
 * Marks rows as milestones when their estimate or fixed duration is zero, or when their manual
 * start and finish dates are equal. warmUp walks the rows slice by slice. For each slice it builds
 * estimate, fixed-duration and attribute-value providers from that slice's settings, then tests
 * every row and collects the matches into one set. resolveType only looks rows up in that set, so
 * warmUp must run first.
 */
package com.almworks.structure.gantt.assembly

import com.almworks.integers.LongList
import com.almworks.integers.LongOpenHashSet
import com.almworks.integers.LongSet
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.SliceParams
import com.almworks.structure.gantt.estimate.AttributeValuesProvider
import com.almworks.structure.gantt.estimate.EstimateProviderFactory
import com.almworks.structure.gantt.log.debug

import java.time.Duration

import org.slf4j.Logger
import org.slf4j.LoggerFactory

class ZeroEstimateMilestoneTypeResolver(
    val config: Config<*>,
    val estimateProviderFactory: EstimateProviderFactory<*>,
    val sliceValueProvider: (SliceParams, LongList) -> AttributeValuesProvider
) : BarTypeResolver {
    private val logger: Logger = LoggerFactory.getLogger(ZeroEstimateMilestoneTypeResolver::class.java)
    /**
     * Stays null until warmUp runs. Each warmUp replaces the whole set, so rows from an earlier
     * call no longer resolve.
     */
    private var resolvedToMilestone: LongSet? = null

    override fun resolveType(rowId: Long): BarTypeResolution? {
        // Calling this before warmUp is a precondition failure and throws instead of returning
        // null.
        val resolved = resolvedToMilestone ?: throw NullPointerException("warmUp required first")
        // For example, if warmUp added row 42, resolveType(42) gives an unchangeable MILESTONE
        // resolution, while a row outside the set gives null so other resolvers can decide.
        val resolution =
            BarType.MILESTONE.takeIf { resolved.contains(rowId) }
                ?.toUnchangeableResolution()

        resolution?.let {
            debug(logger) { "Overrode row ${rowId} type to milestone due to zero estimate." }
        }

        return resolution
    }

    override fun warmUp(rows: LongSet) {
        val resolvedRows = LongOpenHashSet()
        // Each entry pairs one slice's params with the rows in that slice, so providers are built
        // once per slice rather than once per row.
        for ((sliceParams, sliceRows) in config.getParams(rows)) {
            val sliceEstimationSettings = config.getEstimationSettings(sliceParams)
            val sliceEstimateProvider = estimateProviderFactory.createProvider(sliceEstimationSettings)
            val fixedDurationProvider = estimateProviderFactory.createFixedDurationProvider(sliceEstimationSettings)
            val sliceSchedulingSettings = config.getSchedulingSettings(sliceParams)
            val sliceValuesProvider = sliceValueProvider(sliceParams, sliceRows)
            for (rowIterator in sliceRows) {
                val sliceRow = rowIterator.value()
                // A missing estimate becomes null, and null never equals Duration.ZERO, so only an
                // explicit zero counts.
                val estimate = sliceEstimateProvider.getEstimates(sliceRow, sliceValuesProvider).estimate.orElse(null)
                val fixedDuration = fixedDurationProvider.getFixedDuration(sliceRow, sliceValuesProvider)
                val manualStart = getManualDate(sliceRow, sliceSchedulingSettings.start, sliceValuesProvider)
                val manualFinish = getManualDate(sliceRow, sliceSchedulingSettings.finish, sliceValuesProvider)
                val zeroEstimate = Duration.ZERO == estimate || Duration.ZERO == fixedDuration
                // The start must be non-null, so two missing dates do not make a milestone.
                val sameDates = manualStart != null && manualStart == manualFinish
                // a row becomes a milestone on zero estimate/duration or equal manual start and finish
                if (zeroEstimate || sameDates) {
                    resolvedRows.add(sliceRow)
                }
            }
        }
        // The field is assigned only after every slice is processed, so an exception partway
        // through keeps the previous set.
        this.resolvedToMilestone = resolvedRows
    }
}
