/*
 * Declares the hook that builds a loader for a baseline attribute spec of one Gantt chart, given
 * the chart's config and mapping services.
 */
package com.almworks.structure.gantt.attributes.baseline

import com.almworks.jira.structure.api.attribute.AttributeSpec
import com.almworks.structure.gantt.attributes.RowMapperFactory
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.CurrentUserZoneProvider
import com.almworks.structure.gantt.services.GanttBarMapper
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver

interface BaselineAttributeProvider {
    /**
     * The result is nullable, so an implementation may give no loader, and callers must handle
     * null.
     */
    fun createLoader(ganttId: Long, spec: AttributeSpec<*>, config: Config<*>,
                     zoneProvider: CurrentUserZoneProvider,
                     rowMapperFactory: RowMapperFactory, barMapper: GanttBarMapper,
                     itemIdResolver: GanttItemIdResolver): BaselineAttributeResponse?

}
