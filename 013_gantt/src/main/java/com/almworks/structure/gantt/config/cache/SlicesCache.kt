package com.almworks.structure.gantt.config.cache

import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.config.Config
import com.almworks.structure.gantt.config.GanttConfigDto
import com.almworks.structure.gantt.config.SlicesProvider
import com.almworks.structure.gantt.forest.GanttForestProviderImpl
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.IGantt

/**
 * A gantt's configuration with its rows matched to the slices, kept until the gantt's forest or items change.
 */
class SlicesCache(
    private val slicesProvider: SlicesProvider<GanttConfigDto>,
    idFactory: GanttIdFactory,
    forestProvider: GanttForestProviderImpl,
    rowManager: RowManager,
    itemTracker: ItemTracker,
    ganttManager: GanttManager,
    syncToolsFactory: SyncToolsFactory
) : GanttCache<Config<GanttConfigDto>>(forestProvider, rowManager, itemTracker, ganttManager, idFactory, syncToolsFactory, "slices") {

    /**
     * On a miss, the provider rebuilds the whole configuration and matches every row of the forest
     * again. That costly work is what this cache spares.
     */
    override fun create(gantt: IGantt): Config<GanttConfigDto> = slicesProvider[gantt.id]
}
