/*
 * Maps a requested attribute spec to a new loader that computes it for one Gantt chart. Each
 * branch tests the spec id and usually its value format, so one id such as gantt.start yields
 * different loaders for HTML and for TIME. Every loader gets the chart id, spec params, config,
 * row mapper factory and bar mapper. The date formatter factory goes only to the HTML time
 * loaders, and the duration helper only to the duration wrappers. Unmatched specs yield null.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.ValueFormat
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.CurrentUserZoneProvider
import com.almworks.structure.gantt.services.GanttBarMapper
import com.almworks.structure.gantt.services.GanttDurationHelper
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver
import com.atlassian.jira.datetime.DateTimeFormatterFactory

class ServerGanttAttributeLoaderFactory(
        private val formatterFactory: DateTimeFormatterFactory,
        private val durationHelper: GanttDurationHelper
) : GanttAttributeLoaderFactory {
    /**
     * Returns null rather than throwing for any spec that no branch below matches.
     */
    override fun create(ganttId: Long,
                        spec: AttributeSpec<*>,
                        config: Config<*>,
                        zoneProvider: CurrentUserZoneProvider,
                        rowMapperFactory: RowMapperFactory,
                        barMapper: GanttBarMapper,
                        itemIdResolver: GanttItemIdResolver,
                        context: AttributeProviderContext): GanttBarAttributeLoader<*>? {
        val params = spec.params
        // Branches are tried top to bottom and the first match wins, so their order matters
        // wherever two branches test the same id.
        return when {
            spec.`is`("gantt.start", ValueFormat.HTML) -> GanttTimeHtmlAttributeLoader.StartHtmlAttributeLoader(ganttId, params, config, zoneProvider, rowMapperFactory, barMapper, formatterFactory)
            spec.`is`("gantt.finish", ValueFormat.HTML) -> GanttTimeHtmlAttributeLoader.FinishHtmlAttributeLoader(ganttId, params, config, zoneProvider, rowMapperFactory, barMapper, formatterFactory)
            spec.`is`("gantt.start", ValueFormat.TIME) -> StartTimeAttributeLoader(ganttId, params, config, zoneProvider, rowMapperFactory, barMapper)
            spec.`is`("gantt.finish", ValueFormat.TIME) -> FinishTimeAttributeLoader(ganttId, params, config, zoneProvider, rowMapperFactory, barMapper)
            spec.`is`("gantt.progress", ValueFormat.NUMBER) -> ProgressAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper)
            spec.`is`("gantt.milestoneDate", ValueFormat.HTML) -> GanttTimeHtmlAttributeLoader.MilestoneDateHtmlAttributeLoader(ganttId, params, config, zoneProvider, rowMapperFactory, barMapper, formatterFactory)
            spec.`is`("gantt.manualStart", ValueFormat.HTML) -> ManualStartHtmlAttributeLoader(ganttId, params, config, zoneProvider, rowMapperFactory, barMapper, formatterFactory)
            spec.`is`("gantt.manualFinish", ValueFormat.HTML) -> ManualFinishHtmlAttributeLoader(ganttId, params, config, zoneProvider, rowMapperFactory, barMapper, formatterFactory)
            spec.`is`("gantt.manualMilestoneDate", ValueFormat.HTML) -> ManualMilestoneDateHtmlAttributeLoader(ganttId, params, config, zoneProvider, rowMapperFactory, barMapper, formatterFactory)
            // All four duration-style branches follow one pattern: an inner loader yields the raw
            // value and DurationHtmlAttributeLoader renders it with the duration helper, tagged
            // with the matching HTML spec constant. Adding another such attribute means pairing a
            // loader with a constant.
            spec.`is`("gantt.work", ValueFormat.HTML) -> DurationHtmlAttributeLoader(WorkAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper), durationHelper, ganttId, GanttAttributeSpecs.WORK_HTML_SPEC, params, config, rowMapperFactory, barMapper)
            spec.`is`("gantt.levelingDelay", ValueFormat.HTML) -> DurationHtmlAttributeLoader(LevelingDelayAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper), durationHelper, ganttId, GanttAttributeSpecs.LEVELING_DELAY_HTML_SPEC, params, config, rowMapperFactory, barMapper)
            spec.`is`("gantt.duration", ValueFormat.HTML) -> DurationHtmlAttributeLoader(DurationAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper), durationHelper, ganttId, GanttAttributeSpecs.DURATION_HTML_SPEC, params, config, rowMapperFactory, barMapper)
            spec.`is`("gantt.fixedDuration", ValueFormat.HTML) -> DurationHtmlAttributeLoader(FixedDurationAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper), durationHelper, ganttId, GanttAttributeSpecs.FIXED_DURATION_HTML_SPEC, params, config, rowMapperFactory, barMapper)
            spec.`is`("gantt.resource", ValueFormat.HTML) -> ResourceHtmlAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper)
            // Having no format check, this branch catches gantt.resource in every format except
            // HTML, which the branch above claims first; swapping the two would route HTML
            // requests here as well.
            spec.`is`("gantt.resource") -> ResourceTextAttributeLoader(ganttId, params, config, rowMapperFactory, barMapper)
            else -> null
        }
    }
}
