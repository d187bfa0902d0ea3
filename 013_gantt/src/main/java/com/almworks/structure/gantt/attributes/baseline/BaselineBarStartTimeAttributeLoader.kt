/*
 * Loads the start of a baseline bar as a plain Long, registered with START_TIME_SPEC. It takes
 * helper.start in the viewer zone with no formatting, so it gives the same value the start HTML
 * loader formats.
 */
package com.almworks.structure.gantt.attributes.baseline

import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.attributes.GanttAttributeSpecs
import com.almworks.structure.gantt.attributes.RowMapperFactory
import com.almworks.structure.gantt.baseline.BaselineBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.CurrentUserZoneProvider
import com.almworks.structure.gantt.services.GanttBarMapper

class BaselineBarStartTimeAttributeLoader(
    ganttId: Long,
    specParams: SpecParams?,
    config: Config<*>,
    zoneProvider: CurrentUserZoneProvider,
    rowMapperFactory: RowMapperFactory,
    barMapper: GanttBarMapper,
    helper: BaselineBarAttributeHelper,
) : AbstractBaselineBarTimeAttributeLoader<Long>(
    ganttId,
    GanttAttributeSpecs.START_TIME_SPEC,
    specParams,
    config,
    zoneProvider,
    rowMapperFactory,
    barMapper,
    helper,
) {
    /**
     * A normal bar gives its stored start unchanged; a milestone gives the same value as its
     * finish.
     */
    override fun getBaselineValue(baselineBar: BaselineBar): Long =
        helper.start(baselineBar, myViewZone)
}
