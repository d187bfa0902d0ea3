/*
 * Picks the HTML time loader for a Gantt attribute spec: the start, finish or milestone-date
 * attribute requested in HTML format each get their own loader, and any other spec gets null.
 * Every loader receives the per-call config, zone, row mapper, bar mapper and agile helper. The
 * date formatter factory and id factory are injected once and shared by all loaders the factory
 * creates.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.ZoneProvider
import com.almworks.structure.gantt.services.GanttBarMapper
import com.atlassian.jira.datetime.DateTimeFormatterFactory

class ServerGanttTimeHtmlAttributeLoaderFactory(private val formatterFactory: DateTimeFormatterFactory,
                                                private val idFactory: GanttIdFactory): GanttTimeHtmlAttributeLoaderFactory {
    override fun createGanttLoader(spec: AttributeSpec<*>, config: Config<*>, zoneProvider: ZoneProvider, rowMapperFactory: RowMapperFactory, barMapper: GanttBarMapper, agileHelper: AgileHelper): GanttTimeAttributeLoader<*>? =
            when {
                // The branches only match the HTML format, so the same attribute id in another
                // format falls through to null.
                spec.`is`("gantt.start",  ValueFormat.HTML) ->
                    GanttTimeHtmlAttributeLoader.StartHtmlAttributeLoader(config, zoneProvider, rowMapperFactory, barMapper, agileHelper, formatterFactory, idFactory)
                spec.`is`("gantt.finish", ValueFormat.HTML) ->
                    GanttTimeHtmlAttributeLoader.FinishHtmlAttributeLoader(config, zoneProvider, rowMapperFactory, barMapper, agileHelper, formatterFactory, idFactory)
                spec.`is`("gantt.milestoneDate", ValueFormat.HTML) ->
                    GanttTimeHtmlAttributeLoader.MilestoneDateHtmlAttributeLoader(config, zoneProvider, rowMapperFactory, barMapper, agileHelper, formatterFactory, idFactory)
                else -> null
            }
}
