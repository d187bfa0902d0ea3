/*
 * Reports a bar's finish timestamp as its milestone date. This happens only for bars that both
 * have a milestone and are manual. The value passes through the time loader base together with the
 * current user's zone provider.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.integers.LongObjMap
import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.CurrentUserZoneProvider
import com.almworks.structure.gantt.services.GanttBarMapper

class ManualMilestoneDateAttributeLoader(
        ganttId: Long,
        specParams: SpecParams,
        config: Config<*>,
        zoneProvider: CurrentUserZoneProvider,
        rowMapperFactory: RowMapperFactory,
        barMapper: GanttBarMapper
) : GanttTimeAttributeLoader<Long>(ganttId, GanttAttributeSpecs.MANUAL_MILESTONE_DATE_TIME_SPEC, specParams, config, zoneProvider, rowMapperFactory, barMapper) {
    override fun getGanttValue(bar: GanttBar, context: AttributeLoaderContext, allBars: LongObjMap<GanttBar>): Long? {
        val finish = bar.finishTimestamp
        // Both tests must hold, so a manual bar without a milestone, or a milestone on a
        // non-manual bar, gives null. The date is taken from finishTimestamp, not startTimestamp.
        return if (bar.hasMilestone() && bar.isManual) finish else null
    }
}
