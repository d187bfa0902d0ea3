/*
 * Turns a bar's scheduling conflicts into a Boolean attribute. It is true when at least one
 * conflict exists and false otherwise, and it is never null.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper

class SchedulingErrorBooleanAttributeLoader(
        ganttId: Long,
        specParams: SpecParams,
        config: Config<*>,
        rowMapperFactory: RowMapperFactory,
        barMapper: GanttBarMapper
) : GanttBarAttributeLoader<Boolean>(ganttId, GanttAttributeSpecs.SCHEDULING_ERROR_BOOLEAN_SPEC, specParams, config, rowMapperFactory, barMapper) {
    override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): Boolean {
        // This is the same conflict test the number and text loaders use, so all three always
        // agree for a given bar.
        return bar.schedulingConflicts.isNotEmpty()
    }
}
