/*
 * Declares a factory contract that builds a Gantt time attribute loader from an attribute spec, a
 * Gantt config, a zone provider, mappers and an agile helper.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.ZoneProvider
import com.almworks.structure.gantt.services.GanttBarMapper

interface GanttTimeHtmlAttributeLoaderFactory {
    /**
     * The result is nullable, so callers must handle a null loader.
     */
    fun createGanttLoader(
        spec: AttributeSpec<*>,
        config: Config<*>,
        zoneProvider: ZoneProvider,
        rowMapperFactory: RowMapperFactory,
        barMapper: GanttBarMapper,
        agileHelper: AgileHelper
    ): GanttTimeAttributeLoader<*>?
}
