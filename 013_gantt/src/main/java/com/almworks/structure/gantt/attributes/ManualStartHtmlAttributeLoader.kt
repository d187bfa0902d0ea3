/*
 * Formats a bar's manually set start time as HTML for a gantt, with GanttTimeHtmlAttributeLoader
 * doing the shared work and this class choosing the timestamp.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.loader.AttributeLoaderContext
import com.almworks.jira.structure.api.util.SpecParams
import com.almworks.structure.gantt.GanttBar
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.CurrentUserZoneProvider
import com.almworks.structure.gantt.services.GanttBarMapper
import com.atlassian.jira.datetime.DateTimeFormatterFactory

/**
 * Binds the loader to the manual start HTML spec.
 */
class ManualStartHtmlAttributeLoader(ganttId: Long, specParams: SpecParams, config: Config<*>,
                                                   zoneProvider: CurrentUserZoneProvider,
                                                   rowMapperFactory: RowMapperFactory, barMapper: GanttBarMapper,
                                                   formatterFactory: DateTimeFormatterFactory
) : GanttTimeHtmlAttributeLoader(ganttId, GanttAttributeSpecs.MANUAL_START_HTML_SPEC, specParams, config, zoneProvider, rowMapperFactory, barMapper, formatterFactory) {
  override fun getBarTimeFormatted(bar: GanttBar, context: AttributeLoaderContext): String? {
    // The raw start timestamp is formatted without the previous-day adjustment that the finish
    // loader applies; bars lacking a manual start yield null.
    return if (bar.hasManualStart()) formatTime(bar.startTimestamp) else null
  }
}
