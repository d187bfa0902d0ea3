/*
 * Supplies each Gantt chart with a leveling-delay attribute provider backed by
 * AOResourceLevelingDelaysProvider, passing along the shared database helper and the feature
 * settings.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.leveling.AOResourceLevelingDelaysProvider
import com.almworks.structure.gantt.settings.GanttFeatures
import com.almworks.structure.gantt.storage.id.GanttItemIdResolver

class ServerLevelingDelayAttributeProviderFactory(
        private val aoHelper: AOHelper,
        private val ganttFeatures: GanttFeatures
) : LevelingDelayAttributeProviderFactory {
    /**
     * A new provider is built on every call; nothing is cached here.
     */
    override fun forGantt(gantt: IGantt, itemIdResolver: GanttItemIdResolver): BarAttributeProvider {
        return AOResourceLevelingDelaysProvider(gantt, aoHelper, itemIdResolver, ganttFeatures)
    }
}
