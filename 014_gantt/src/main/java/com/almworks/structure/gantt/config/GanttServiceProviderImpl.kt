/*
 * Bundles the Gantt collaborators into one immutable value that satisfies GanttServiceProvider.
 * Each constructor parameter is stored as a read-only property that overrides the matching
 * interface member, and callers read the services they need from it. The type parameter ConfigBean
 * only fixes the type of config. The type parameter EstimateUpdateParameters only fixes the type
 * of estimateProviderFactory.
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
 * As a data class, its equals, hashCode and copy cover all fifteen properties, so two instances
 * are equal only when every collaborator is equal, and copy can replace a single service. Only
 * performanceDataProvider can be left out, and then each construction gets a fresh
 * PerformanceDataProvider.
 */
@PublicApi
data class GanttServiceProviderImpl<ConfigBean : GanttConfigBean, EstimateUpdateParameters>(
    override val config: Config<ConfigBean>,
    override val attributeProvider: BarAttributeProvider,
    override val linkProvider: BarDependencyProvider,
    override val precisionManager: PrecisionManager,
    override val assignmentProvider: GanttAssignmentProvider,
    override val resourceSettingsProvider: DefaultsAwareResourceSettingsProvider,
    override val itemIdResolver: GanttItemIdResolver,
    override val rowFilter: RowFilter,
    override val presentationSettings: GanttPresentationSettings,
    override val maxCapacityResolver: MaxCapacityResolver,
    override val levelingPriorityResolver: LevelingPriorityResolver,
    override val estimateProviderFactory: EstimateProviderFactory<EstimateUpdateParameters>,
    override val schedulingSettingsFactory: SchedulingSettingsFactory,
    override val levelingPriorityProvider: LevelingPriorityProvider,
    override val performanceDataProvider: PerformanceDataProvider = PerformanceDataProvider()
) : GanttServiceProvider<ConfigBean, EstimateUpdateParameters>
