/*
 * Bundles the chart's Config with the providers, resolvers and factories that Gantt services need,
 * so they can be passed around as one value. It holds only read-only references fixed at
 * construction and has no behaviour of its own.
 */
package com.almworks.structure.gantt.config

import com.almworks.structure.gantt.attributes.BarAttributeProvider
import com.almworks.structure.gantt.estimate.EstimateProviderFactory
import com.almworks.structure.gantt.links.BarDependencyProvider
import com.almworks.structure.gantt.precision.PrecisionManager
import com.almworks.structure.gantt.resources.GanttAssignmentProvider
import com.almworks.structure.gantt.resources.RowFilter
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver

/**
 * The separate schedulingSettingsFactory is exposed directly. Config also uses its own factory
 * when it builds and caches settings per slice.
 */
class GanttServiceProvider(
        val config: Config,
        val attributeProvider: BarAttributeProvider,
        val linkProvider: BarDependencyProvider,
        val precisionManager: PrecisionManager,
        val assignmentProvider: GanttAssignmentProvider,
        val itemIdResolver: GanttItemIdResolver,
        val rowFilter: RowFilter,
        val presentationSettings: GanttPresentationSettings,
        val maxCapacityResolver: MaxCapacityResolver,
        val levelingPriorityResolver: LevelingPriorityResolver,
        val estimateProviderFactory: EstimateProviderFactory,
        val schedulingSettingsFactory: SchedulingSettingsFactory
)
