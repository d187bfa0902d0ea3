/*
 * Turns a bar's scheduling conflicts into a Number attribute: 1 when any conflict exists, 0
 * otherwise, and never null.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper

class SchedulingErrorNumberAttributeLoader(
        ganttId: Long,
        specParams: SpecParams,
        config: Config<*>,
        rowMapperFactory: RowMapperFactory,
        barMapper: GanttBarMapper
) : GanttBarAttributeLoader<Number>(ganttId, GanttAttributeSpecs.SCHEDULING_ERROR_NUMBER_SPEC, specParams, config, rowMapperFactory, barMapper) {
    override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): Number {
        // For example, a bar with three conflicts gives 1, not 3. This is a flag and does not
        // report how many conflicts there are.
        return if (bar.schedulingConflicts.isNotEmpty()) 1 else 0
    }
}
