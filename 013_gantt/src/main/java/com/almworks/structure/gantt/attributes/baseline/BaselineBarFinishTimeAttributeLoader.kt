/*
 * Loads the finish of a baseline bar as a plain Long, registered with FINISH_TIME_SPEC. It takes
 * helper.finish in the viewer zone with no formatting, so it gives the same value the finish HTML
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

class BaselineBarFinishTimeAttributeLoader(
    ganttId: Long,
    specParams: SpecParams?,
    config: Config<*>,
    zoneProvider: CurrentUserZoneProvider,
    rowMapperFactory: RowMapperFactory,
    barMapper: GanttBarMapper,
    helper: BaselineBarAttributeHelper,
) : AbstractBaselineBarTimeAttributeLoader<Long>(
    ganttId,
    GanttAttributeSpecs.FINISH_TIME_SPEC,
    specParams,
    config,
    zoneProvider,
    rowMapperFactory,
    barMapper,
    helper,
) {
    /**
     * For a milestone this equals the start loader's value, since the helper derives both from one
     * rule.
     */
    override fun getBaselineValue(baselineBar: BaselineBar): Long =
        helper.finish(baselineBar, myViewZone)
}
