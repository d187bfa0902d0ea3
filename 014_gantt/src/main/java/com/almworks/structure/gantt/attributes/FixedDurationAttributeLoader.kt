/*
 * Supplies the fixed-duration Long value of a Gantt bar by overriding the value hook of
 * GanttBarAttributeLoader, which it configures with the fixed-duration spec.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.services.GanttBarMapper

class FixedDurationAttributeLoader(
    ganttId: Long,
    specParams: SpecParams,
    config: Config<*>,
    rowMapperFactory: RowMapperFactory,
    barMapper: GanttBarMapper
) :
    GanttBarAttributeLoader<Long>(
        ganttId,
        GanttAttributeSpecs.FIXED_DURATION_SPEC,
        specParams,
        config,
        rowMapperFactory,
        barMapper
    ) {

    override fun getGanttValue(
        bar: GanttBar,
        context: AttributeLoaderContext,
        allBars: LongObjMap<GanttBar>
    ): Long? {
        // Since && binds before ||, sprint use alone is enough here. In that case, or when both
        // ends are manual, the bar's computed duration is reported even if isFixedDuration is
        // false.
        return (if (bar.hasManualFinish() && bar.hasManualStart() || bar.isSprintUsed) {
            bar.duration.toLong()
        } else if (bar.isFixedDuration) {
            // will be null if not manual start/finish and no fixed duration set
            bar.fixedDuration
        } else {
            null
        })
    }
}
