/*
 * Reports the maximum capacity of each task bar as a Number attribute. The value comes from a
 * MaxCapacityResolver built from the loader's config; other bar types get null.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.MaxCapacityResolver
import com.almworks.structure.gantt.services.GanttBarMapper

class MaxUnitsAttributeLoader(
        ganttId: Long,
        specParams: SpecParams,
        config: Config<*>,
        rowMapperFactory: RowMapperFactory,
        barMapper: GanttBarMapper) : GanttBarAttributeLoader<Number>(ganttId, GanttAttributeSpecs.MAX_UNITS_SPEC, specParams, config, rowMapperFactory, barMapper) {
    /**
     * Built once per loader from the same config passed to the base class, then reused for every
     * bar this loader handles.
     */
    private val maxUnitsResolver = MaxCapacityResolver(config)

    override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): Number? {
        // Non-task bars return null without calling the resolver at all.
        return if (bar.barType == BarType.TASK) maxUnitsResolver.resolveMaxCapacity(bar) else null
    }
}
