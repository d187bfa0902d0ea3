/*
 * Exposes whether each bar lies on the critical path as a Boolean attribute, reading the flag
 * straight from the bar. The spec, configuration and mappers are passed on to the gantt bar loader
 * base class.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper

class CriticalPathBooleanAttributeLoader(
    ganttId: Long,
    specParams: SpecParams,
    config: Config<*>,
    rowMapperFactory: RowMapperFactory,
    barMapper: GanttBarMapper
) : GanttBarAttributeLoader<Boolean>(
    ganttId,
    GanttAttributeSpecs.CRITICAL_PATH_BOOLEAN_SPEC,
    specParams,
    config,
    rowMapperFactory,
    barMapper
) {
    override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>) =
        bar.isCriticalPath
}
