/*
 * Marks rows as milestones when their estimate or fixed duration is zero, or when their manual
 * start and finish dates are equal. warmUp must run first. It groups the rows by config params and
 * loads each group's attribute values in one batch. It then stores the ids of the matching rows.
 * resolveType only looks a row up in that stored set.
 */
package com.almworks.structure.gantt.assembly

import com.almworks.integers.LongList
import com.almworks.integers.LongOpenHashSet
import com.almworks.integers.LongSet
import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.RowValues
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.attributes.ForceCacheAttributeLoaderProvider
import com.almworks.structure.gantt.config.CacheSpecWrappingValuesProvider
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.estimate.EstimateProvider
import com.almworks.structure.gantt.estimate.EstimateProviderFactory
import com.almworks.structure.gantt.log.debug
import com.almworks.structure.gantt.util.GanttAttributeUtils
import org.slf4j.LoggerFactory
import java.time.Duration
import kotlin.streams.toList

class ZeroEstimateMilestoneTypeResolver(
  val config: Config<*>,
  val estimateProviderFactory: EstimateProviderFactory,
  val rowValuesProvider: (LongList, List<AttributeSpec<*>>) -> RowValues
) : BarTypeResolver {
  private val logger = LoggerFactory.getLogger(ZeroEstimateMilestoneTypeResolver::class.java)

  /**
   * Stays null until warmUp runs, and each warmUp call replaces the whole set.
   */
  private var resolvedToMilestone: LongSet? = null

  override fun resolveType(rowId: Long): BarTypeResolution? {
    // Calling resolveType before warmUp fails here instead of treating every row as a
    // non-milestone.
    val milestones = resolvedToMilestone ?: throw NullPointerException("warmUp required first")
    val type = if (milestones.contains(rowId)) BarType.MILESTONE else null
    if (type != null) {
      val resolution = toUnchangeableResolution(type)
      // If no resolution is produced for the milestone type, the row falls through to null like
      // any other row.
      if (resolution != null) {
        logger.debug { "Overrode row $rowId type to milestone due to zero estimate." }
        return resolution
      }
    }
    return null
  }

  override fun warmUp(rows: LongSet) {
    val result = LongOpenHashSet()
    for ((params, rows) in config.getParams(rows)) {
      val estimateSettings = config.getEstimationSettings(params)
      val estimateProvider: EstimateProvider = estimateProviderFactory.createProvider(estimateSettings)
      val fixedDurationProvider = estimateProviderFactory.createFixedDurationProvider(estimateSettings)
      val schedulingSettings = config.getSchedulingSettings(params)
      val specs = GanttAttributeUtils.getConfigurationSpecs(schedulingSettings, fixedDurationProvider.attributeSpec, estimateProvider)
        .toList().mapNotNull { ForceCacheAttributeLoaderProvider.wrapIfStandard(it) }
      // Values for the whole group are fetched once here and then read per row below.
      val values = rowValuesProvider(rows, specs)
      for (rowIterator in rows) {
        val row = rowIterator.value()
        val valuesProvider = CacheSpecWrappingValuesProvider(values)
        val estimate = estimateProvider.getEstimate(row, valuesProvider).orElse(null)
        val fixedDuration = fixedDurationProvider.getFixedDuration(row, valuesProvider)
        val manualStart = getManualDate(row, schedulingSettings.start, valuesProvider)
        val manualFinish = getManualDate(row, schedulingSettings.finish, valuesProvider)
        // Either zero is enough. An absent estimate becomes null and never equals Duration.ZERO.
        val zeroDuration = estimate == Duration.ZERO || fixedDuration == Duration.ZERO
        // Two missing manual dates do not count: for example, start and finish both null gives
        // false here.
        val manualSameDates = manualStart != null && manualStart == manualFinish
        if (zeroDuration || manualSameDates) {
          result.add(row)
        }
      }
    }
    resolvedToMilestone = result
  }
}
