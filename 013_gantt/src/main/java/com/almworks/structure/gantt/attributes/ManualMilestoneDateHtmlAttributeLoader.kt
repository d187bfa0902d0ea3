/*
 * Formats a bar's manual milestone date as HTML for a gantt, on top of
 * GanttTimeHtmlAttributeLoader, which receives all constructor inputs and the manual milestone
 * spec.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.CurrentUserZoneProvider
import com.almworks.structure.gantt.services.GanttBarMapper
import com.atlassian.jira.datetime.DateTimeFormatterFactory

class ManualMilestoneDateHtmlAttributeLoader(ganttId: Long, specParams: SpecParams, config: Config<*>,
                                             zoneProvider: CurrentUserZoneProvider, rowMapperFactory: RowMapperFactory,
                                             barMapper: GanttBarMapper, formatterFactory: DateTimeFormatterFactory) :
    GanttTimeHtmlAttributeLoader(ganttId, GanttAttributeSpecs.MANUAL_MILESTONE_DATE_HTML_SPEC, specParams, config, zoneProvider, rowMapperFactory, barMapper, formatterFactory
) {
  override fun getBarTimeFormatted(bar: GanttBar, context: AttributeLoaderContext): String? {
    // takeIf keeps the formatted milestone time only when the bar has a manual milestone and gives
    // null otherwise; the formatting call runs first either way.
    return getMilestoneTimeFormatted(bar).takeIf { bar.hasManualMilestone() }
  }
}
