/*
 * Loads a numeric code for each bar's type through the shared gantt bar loader base, giving
 * consumers of the number a fixed order of bar kinds.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper

class BarTypeNumberAttributeLoader(
    ganttId: Long,
    specParams: SpecParams,
    config: Config<*>,
    rowMapperFactory: RowMapperFactory,
    barMapper: GanttBarMapper
) : GanttBarAttributeLoader<Number>(
    ganttId,
    GanttAttributeSpecs.BAR_TYPE_NUMBER_SPEC,
    specParams,
    config,
    rowMapperFactory,
    barMapper
) {
    override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): Number =
        when (bar.barType) {
            BarType.TASK -> 0
            BarType.GROUP -> 1
            BarType.MILESTONE -> 2
            BarType.NONE -> 3
        }
}
