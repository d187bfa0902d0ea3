/*
 * Exposes the critical path flag as a number. Only the bar-to-value step happens here; all loading
 * setup is left to the gantt bar loader base.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper

class CriticalPathNumberAttributeLoader(
    ganttId: Long,
    specParams: SpecParams,
    config: Config<*>,
    rowMapperFactory: RowMapperFactory,
    barMapper: GanttBarMapper
) : GanttBarAttributeLoader<Number>(
    ganttId,
    GanttAttributeSpecs.CRITICAL_PATH_NUMBER_SPEC,
    specParams,
    config,
    rowMapperFactory,
    barMapper
) {
    override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): Number =
        if (bar.isCriticalPath) 1 else 0
}
