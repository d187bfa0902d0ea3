/*
 * Builds a Gantt bar attribute loader for one gantt and attribute spec from its config, the user
 * time zone provider, and row, bar and item id mapping services. It may return null instead of a
 * loader.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.jira.structure.api.attribute.loader.AttributeProviderContext
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.CurrentUserZoneProvider
import com.almworks.structure.gantt.services.GanttBarMapper
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver

interface GanttAttributeLoaderFactory {
    fun create(
        ganttId: Long,
        spec: AttributeSpec<*>,
        config: Config<*>,
        zoneProvider: CurrentUserZoneProvider,
        rowMapperFactory: RowMapperFactory,
        barMapper: GanttBarMapper,
        itemIdResolver: GanttItemIdResolver,
        context: AttributeProviderContext
    ): GanttBarAttributeLoader<*>?
}
