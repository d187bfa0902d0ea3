/*
 * Keeps a per-gantt cache of values of type T, each built by a subclass's create from the gantt
 * loaded through GanttManager. Each get call asks the gantt's forest source and the item tracker
 * for changes since the versions it last recorded for that gantt. If those changes affect the
 * gantt, it drops the entry, then reads the entry or rebuilds it. Subclasses can narrow what
 * counts as a relevant change by overriding the shouldInvalidate hooks or invalidate.
 */
package com.almworks.structure.gantt.config.cache

import com.almworks.jira.structure.api.forest.VersionedForestUpdate
import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.jira.structure.api.item.ItemVersionUpdate
import com.almworks.jira.structure.api.lifecycle.CachingComponent
import com.almworks.jira.structure.api.pull.DataVersion
import com.almworks.jira.structure.api.row.RowManager
import com.almworks.structure.commons.platform.Cache
import com.almworks.structure.commons.platform.CommonCacheSettings
import com.almworks.structure.commons.platform.LocalCacheSettings
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.almworks.structure.gantt.GanttIdFactory
import com.almworks.structure.gantt.GanttUtils
import com.almworks.structure.gantt.exception.GanttException
import com.almworks.structure.gantt.forest.GanttForestProviderImpl
import com.almworks.structure.gantt.gantt.Gantt
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.services.GanttNotFoundException
import com.almworks.structure.gantt.util.GanttItemUpdateChecker
import com.atlassian.jira.user.ApplicationUser
import java.util.concurrent.ConcurrentHashMap

abstract class GanttCache<T : Any>(
        protected val forestProvider: GanttForestProviderImpl,
        protected val rowManager: RowManager,
        protected val itemTracker: ItemTracker,
        protected val ganttManager: GanttManager,
        protected val idFactory: GanttIdFactory,
        syncToolsFactory: SyncToolsFactory,
        name: String
) : CachingComponent {
    protected val ganttItemUpdateChecker: GanttItemUpdateChecker = GanttItemUpdateChecker(forestProvider, idFactory)

    // Versions already seen per gantt, used to detect changes since the last access
    private val lastItemsVersion = ConcurrentHashMap<Long, DataVersion>()
    private val lastForestVersion = ConcurrentHashMap<Long, DataVersion>()

    /**
     * Entries expire after a timeout read from a setting keyed by this cache's name, with
     * DEFAULT_TIMEOUT seconds as the fallback.
     */
    private val cacheSettings: LocalCacheSettings<Long, T> = LocalCacheSettings.fromCommon(
            CommonCacheSettings
                    .expireInSeconds("structure.gantt.$name.cache.timeout", DEFAULT_TIMEOUT)
    )

    /**
     * The loader lambda captures this and calls the abstract create, so any subclass state create
     * needs must be set before the first get.
     */
    @Suppress("LeakingThis")
    protected val cache: Cache<Long, T> =
            syncToolsFactory.getLocalCache(
                    "gantt-cache-$name",
                    cacheSettings
            ) {
                // On a miss the loader fetches the gantt again by id, so a gantt deleted meanwhile
                // fails the load with GanttNotFoundException.
                @Suppress("UNCHECKED_CAST", "USELESS_CAST")
                create(fetchGantt(it) as IGantt)
            }

    /**
     * Recorded versions are kept, so the next get compares against them but still rebuilds from an
     * empty cache.
     */
    override fun clearCaches() {
        this.cache.invalidateAll()
    }

    @Deprecated("Deprecated in Java")
    override fun clearUserCaches(user: ApplicationUser) {
        // no user-specific cache
    }

    @Throws(GanttException::class)
    fun get(ganttId: Long): T {
        val gantt = fetchGantt(ganttId)
        val forestSource = this.forestProvider.getUnsecuredForestSource(gantt)

        // A gantt not read before asks for updates since DataVersion.ZERO.
        val forestUpdate = forestSource.getUpdate(lastForestVersion.getOrDefault(ganttId, DataVersion.ZERO))
        val itemUpdate = itemTracker.getUpdate(lastItemsVersion.getOrDefault(ganttId, DataVersion.ZERO))

        // Example: an empty forest update plus an item update naming an item that the checker maps
        // into this gantt still drops the entry.
        if (shouldInvalidate(forestUpdate, itemUpdate, gantt)) {
            invalidate(ganttId)
        }

        try {
            // Versions are recorded only after a successful read, so a failed load re-checks the
            // same changes on the next call.
            val result = cache[ganttId]
            lastForestVersion[ganttId] = forestUpdate.version
            lastItemsVersion[ganttId] = itemUpdate.version
            return result
        } catch (e: Cache.LoadException) {
            throw GanttUtils.toGanttException(e)
        }
    }

    private fun fetchGantt(ganttId: Long): Gantt =
            ganttManager
                    .getGantt(ganttId)
                    .orElseThrow { GanttNotFoundException(ganttId) }


    private fun shouldInvalidate(forestUpdate: VersionedForestUpdate, itemUpdate: ItemVersionUpdate, gantt: IGantt): Boolean {
        // The forest check runs first; when it is true, the item check is skipped.
        return shouldInvalidate(forestUpdate, gantt) || shouldInvalidate(itemUpdate, gantt)
    }

    protected open fun shouldInvalidate(forestUpdate: VersionedForestUpdate, gantt: IGantt) =
            !forestUpdate.isEmpty

    protected open fun shouldInvalidate(itemUpdate: ItemVersionUpdate, gantt: IGantt) =
            itemUpdate.isFull ||
                    ganttItemUpdateChecker.affectGantt(itemUpdate.affectedItems, gantt)

    protected open fun invalidate(ganttId: Long) {
        cache.invalidate(ganttId)
    }

    /**
     * Called only from the cache loader on a miss or after invalidation.
     */
    protected abstract fun create(gantt: IGantt): T

    companion object {
        private const val DEFAULT_TIMEOUT = 3600L
    }
}
