package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.CurrentUserZoneProvider
import com.almworks.structure.gantt.services.GanttBarMapper

/**
 * A bar's start as a time: a milestone's date, else the scheduled start (the time the start html column shows).
 */
class StartTimeAttributeLoader(
        ganttId: Long,
        specParams: SpecParams,
        config: Config<*>,
        zoneProvider: CurrentUserZoneProvider,
        rowMapperFactory: RowMapperFactory,
        barMapper: GanttBarMapper
) : GanttTimeAttributeLoader<Long>(ganttId, GanttAttributeSpecs.START_TIME_SPEC, specParams, config, zoneProvider, rowMapperFactory, barMapper) {
    /**
     * A milestone's start is its finish date. A start is never shifted to the day before, unlike a
     * finish.
     */
    override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): Long? =
        getMilestoneTime(bar) ?: bar.startTimestamp
}
