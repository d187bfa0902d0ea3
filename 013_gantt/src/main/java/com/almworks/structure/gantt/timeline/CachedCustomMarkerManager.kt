/*
 * Serves each gantt's marker list from a cache and routes writes to an AOCustomMarkerManager.
 * After each write it invalidates that gantt's cache entry and then records a change for the
 * gantt's item through itemTracker. It also removes markers when a main gantt is deleted and
 * empties the whole cache on request.
 */
package com.almworks.structure.gantt.timeline

import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.jira.structure.api.lifecycle.CachingComponent
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.commons.platform.Cache
import com.almworks.structure.commons.platform.CommonCacheSettings
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.gantt.GanttType
import com.almworks.structure.gantt.gantt.StructureGanttId
import com.almworks.structure.gantt.services.deletion.GanttDeletionHandler
import com.atlassian.jira.user.ApplicationUser
import com.google.common.collect.ImmutableList

class CachedCustomMarkerManager(
        aoHelper: AOHelper,
        syncToolsFactory: SyncToolsFactory,
        private val itemTracker: ItemTracker,
        private val idFactory: GanttIdFactory
) : CustomMarkerManager, GanttDeletionHandler, CachingComponent {
    private val aoManager = AOCustomMarkerManager(aoHelper)

    /**
     * On a miss the loader reads the list from the database; entries expire per the slowly
     * expiring timeout setting.
     */
    private val ganttIdToList: Cache<Long, List<CustomMarker>> =
            syncToolsFactory.getCache(
                    "ganttMarkerIdToList",
                    CommonCacheSettings.slowlyExpiring("structure.gantt.marker.cache.timeout")
            ) { ganttId -> aoManager.list(ganttId) }

    override fun update(ganttId: Long, update: CustomMarkersUpdate): CustomMarkersUpdateResult {
        val result = aoManager.update(ganttId, update)
        // Invalidation happens before the change is recorded, so a list call made after recording
        // already reloads from the database.
        invalidate(ganttId)
        itemTracker.recordChanges(ImmutableList.of(idFactory.gantt(ganttId)))
        return result
    }

    /**
     * Searches the cached list instead of fetching by id, so markers with invalid dates are never
     * returned and ids from other gantts give null.
     */
    override fun get(ganttId: Long, id: Long): CustomMarker? =
            list(ganttId).find { it.id == id }

    override fun list(ganttId: Long): List<CustomMarker> =
        ganttIdToList.get(ganttId)

    override fun removeAll(ganttId: Long) {
        aoManager.removeAll(ganttId)
        invalidate(ganttId)
        itemTracker.recordChanges(ImmutableList.of(idFactory.gantt(ganttId)))
    }

    override fun handleGanttDeletion(deletedGanttId: StructureGanttId) {
        // Only MAIN gantts have their markers removed; deletions of other gantt types are ignored.
        if (deletedGanttId.type == GanttType.MAIN) {
            removeAll(deletedGanttId.ganttId)
        }
    }

    override fun clearCaches() {
        ganttIdToList.invalidateAll()
    }

    /**
     * The cache is keyed by gantt id alone and holds nothing per user, so there is nothing to
     * clear.
     */
    @Deprecated("use clearUserCaches(string)")
    override fun clearUserCaches(user: ApplicationUser) {}

    private fun invalidate(ganttId: Long) {
        ganttIdToList.invalidate(ganttId)
    }
}
