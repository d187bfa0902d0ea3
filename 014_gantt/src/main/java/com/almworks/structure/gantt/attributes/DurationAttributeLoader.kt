/*
 * Exposes each bar's duration as a Long attribute through the gantt bar loader base, which
 * receives the spec, configuration and mappers.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper

class DurationAttributeLoader(
    ganttId: Long,
    specParams: SpecParams,
    config: Config<*>,
    rowMapperFactory: RowMapperFactory,
    barMapper: GanttBarMapper
) : GanttBarAttributeLoader<Long>(
    ganttId,
    GanttAttributeSpecs.DURATION_SPEC,
    specParams,
    config,
    rowMapperFactory,
    barMapper
) {
    override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): Long =
        bar.duration.toLong()
}
