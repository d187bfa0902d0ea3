package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.CurrentUserZoneProvider
import com.almworks.structure.gantt.services.GanttBarMapper

/**
 * A bar's finish as a time: a milestone's date, else the scheduled finish (the time the finish html column shows).
 */
class FinishTimeAttributeLoader(
        ganttId: Long,
        specParams: SpecParams,
        config: Config<*>,
        zoneProvider: CurrentUserZoneProvider,
        rowMapperFactory: RowMapperFactory,
        barMapper: GanttBarMapper
) : GanttTimeAttributeLoader<Long>(ganttId, GanttAttributeSpecs.FINISH_TIME_SPEC, specParams, config, zoneProvider, rowMapperFactory, barMapper) {
    /**
     * At day precision a finish at 00:00 on the 5th, in the user's zone, reads as the 4th. A
     * milestone is always its finish date.
     */
    override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): Long? =
        getFinishTime(bar)
}
