package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper

/**
 * A bar's progress, as the chart calculated it.
 */
class ProgressAttributeLoader(
        ganttId: Long,
        specParams: SpecParams,
        config: Config<*>,
        rowMapperFactory: RowMapperFactory,
        barMapper: GanttBarMapper
) : GanttBarAttributeLoader<Number>(ganttId, GanttAttributeSpecs.PROGRESS_SPEC, specParams, config, rowMapperFactory, barMapper) {
    /**
     * A null progress leaves the row without a value. The chart's other bars are not used.
     */
    override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): Number? = bar.progress
}
