/*
 * Encodes a bar's scheduling mode as a Number attribute: 2 when the bar uses a sprint, 1 when it
 * is manual, and 0 otherwise.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper

class SchedulingModeNumberAttributeLoader(
        ganttId: Long,
        specParams: SpecParams,
        config: Config<*>,
        rowMapperFactory: RowMapperFactory,
        barMapper: GanttBarMapper
) : GanttBarAttributeLoader<Number>(ganttId, GanttAttributeSpecs.SCHEDULING_MODE_SPEC, specParams, config, rowMapperFactory, barMapper) {
    /**
     * Sprint use is tested first, so a manual bar that also uses a sprint gives 2, not 1.
     */
    override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): Number =
            if (bar.isSprintUsed) 2 else if (bar.isManual) 1 else 0
}
