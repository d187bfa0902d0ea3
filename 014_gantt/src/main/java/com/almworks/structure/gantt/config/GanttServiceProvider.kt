/*
 * Groups the services a gantt chart draws on behind read-only properties. These cover
 * configuration, bar attributes and dependencies, precision, resource assignment and settings,
 * scheduling, leveling and performance data. ConfigBean is bounded by GanttConfigBean and types
 * only config. Callers can only read these services, never replace them.
 */
package com.almworks.structure.gantt.config

import com.almworks.structure.gantt.attributes.BarAttributeProvider
import com.almworks.structure.gantt.estimate.EstimateProviderFactory
import com.almworks.structure.gantt.leveling.LevelingPriorityProvider
import com.almworks.structure.gantt.leveling.LevelingPriorityResolver
import com.almworks.structure.gantt.links.BarDependencyProvider
import com.almworks.structure.gantt.perfstats.PerformanceDataProvider
import com.almworks.structure.gantt.precision.PrecisionManager
import com.almworks.structure.gantt.resources.DefaultsAwareResourceSettingsProvider
import com.almworks.structure.gantt.resources.GanttAssignmentProvider
import com.almworks.structure.gantt.resources.RowFilter
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import com.atlassian.annotations.PublicApi

/**
 * Gives access to the services used by a gantt chart.
 */
@PublicApi
interface GanttServiceProvider<ConfigBean : GanttConfigBean, EstimateUpdateParameters> {
  /**
   * The config property carries the chart's ConfigBean type.
   */
  val config: Config<ConfigBean>
  val attributeProvider: BarAttributeProvider
  val linkProvider: BarDependencyProvider
  val precisionManager: PrecisionManager
  val assignmentProvider: GanttAssignmentProvider
  /**
   * This property is typed as the defaults-aware resource settings provider.
   */
  val resourceSettingsProvider: DefaultsAwareResourceSettingsProvider
  val itemIdResolver: GanttItemIdResolver
  val rowFilter: RowFilter
  val presentationSettings: GanttPresentationSettings
  val maxCapacityResolver: MaxCapacityResolver
  /**
   * Leveling is served by two separate members, this resolver and levelingPriorityProvider below.
   */
  val levelingPriorityResolver: LevelingPriorityResolver
  /**
   * This is the only member typed by EstimateUpdateParameters, so that parameter matters only to
   * estimate providers.
   */
  val estimateProviderFactory: EstimateProviderFactory<EstimateUpdateParameters>
  val schedulingSettingsFactory: SchedulingSettingsFactory
  val levelingPriorityProvider: LevelingPriorityProvider
  val performanceDataProvider: PerformanceDataProvider
}
