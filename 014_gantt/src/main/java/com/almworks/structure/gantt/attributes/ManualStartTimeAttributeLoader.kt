/*
 * Reports a bar's start timestamp as a time attribute only when that start was set manually.
 * Otherwise it yields null, so computed starts never appear here. It hands the current user's zone
 * provider to its time loader base.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.CurrentUserZoneProvider
import com.almworks.structure.gantt.services.GanttBarMapper

class ManualStartTimeAttributeLoader(
        ganttId: Long,
        specParams: SpecParams,
        config: Config<*>,
        zoneProvider: CurrentUserZoneProvider,
        rowMapperFactory: RowMapperFactory,
        barMapper: GanttBarMapper
) : GanttTimeAttributeLoader<Long>(ganttId, GanttAttributeSpecs.MANUAL_START_TIME_SPEC, specParams, config, zoneProvider, rowMapperFactory, barMapper) {
    override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): Long? {
        val start = bar.startTimestamp
        // hasManualStart alone decides presence. A bar with a manual finish but a scheduled start
        // therefore gives null here.
        return if (bar.hasManualStart()) start else null
    }
}
