/*
 * Reports a bar's finish timestamp as a time attribute only when that finish was set manually.
 * Otherwise it yields null, so scheduled finishes never appear here. Unlike the plain bar loaders,
 * it hands the current user's zone provider to its time loader base.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.CurrentUserZoneProvider
import com.almworks.structure.gantt.services.GanttBarMapper

class ManualFinishTimeAttributeLoader(
        ganttId: Long,
        specParams: SpecParams,
        config: Config<*>,
        zoneProvider: CurrentUserZoneProvider,
        rowMapperFactory: RowMapperFactory,
        barMapper: GanttBarMapper
) : GanttTimeAttributeLoader<Long>(ganttId, GanttAttributeSpecs.MANUAL_FINISH_TIME_SPEC, specParams, config, zoneProvider, rowMapperFactory, barMapper) {
    override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): Long? {
        val finish = bar.finishTimestamp
        // hasManualFinish decides whether a value exists. The timestamp is then returned as read,
        // with no zone conversion in this method.
        return if (bar.hasManualFinish()) finish else null
    }
}
