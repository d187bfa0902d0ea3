/*
 * Formats a bar's manually set finish time as HTML text for a gantt. GanttTimeHtmlAttributeLoader
 * does the shared work, and this class only chooses which time is taken from a bar.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.CurrentUserZoneProvider
import com.almworks.structure.gantt.services.GanttBarMapper
import com.atlassian.jira.datetime.DateTimeFormatterFactory

class ManualFinishHtmlAttributeLoader(ganttId: Long, specParams: SpecParams, config: Config<*>,
                                      zoneProvider: CurrentUserZoneProvider, rowMapperFactory: RowMapperFactory,
                                      barMapper: GanttBarMapper, formatterFactory: DateTimeFormatterFactory) :
    GanttTimeHtmlAttributeLoader(ganttId, GanttAttributeSpecs.MANUAL_FINISH_HTML_SPEC, specParams, config, zoneProvider, rowMapperFactory, barMapper, formatterFactory
) {
  /**
   * Bars without a manual finish give null. Otherwise the finish timestamp goes through
   * getPrevDayIfDayStart in the view zone before formatting, unlike the start loader, which
   * formats its timestamp as is.
   */
  override fun getBarTimeFormatted(bar: GanttBar, context: AttributeLoaderContext): String? {
    return if (bar.hasManualFinish()) formatTime(getPrevDayIfDayStart(myViewZone, bar.finishTimestamp)) else null
  }
}
