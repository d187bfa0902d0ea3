/*
 * Caches one BasicGraphSource per main gantt id in a local cache, building a
 * ServerBasicGraphSource on first lookup through the loader lambda. Entries expire after a timeout
 * set under a settings key, with one hour passed as the default. clearCaches drops every entry,
 * while the per-user hook does nothing, since the cache is keyed only by gantt id.
 */
package com.almworks.structure.gantt.services

import com.almworks.jira.structure.api.forest.ForestService
import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.jira.structure.api.lifecycle.CachingComponent
import com.almworks.structure.commons.platform.Cache
import com.almworks.structure.commons.platform.CommonCacheSettings
import com.almworks.structure.commons.platform.LocalCacheSettings
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.almworks.structure.gantt.forest.GanttForestProvider
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.IGantt
import com.almworks.structure.gantt.graph.basic.BasicGraphSource
import com.almworks.structure.gantt.graph.basic.ServerBasicGraphSource
import com.atlassian.jira.user.ApplicationUser

import java.util.concurrent.TimeUnit

class BasicGraphServiceImpl(
        itemTracker: ItemTracker, forestService: ForestService,
        ganttManager: GanttManager, ganttForestProvider: GanttForestProvider, rowsInfoCollectorFactory: RowsInfoCollectorFactory,
        syncToolsFactory: SyncToolsFactory) : CachingComponent, BasicGraphService {

    private val basicGraphSourceCache: Cache<Long, BasicGraphSource>

    init {
        basicGraphSourceCache = syncToolsFactory.getLocalCache("ganttBasicGraphSource",
                LocalCacheSettings.fromCommon(
                        CommonCacheSettings.expireInSeconds("structure.gantt.gantt-basic-graph.cache.timeout", CACHE_TIMEOUT)),
                { ServerBasicGraphSource(it, ganttManager, itemTracker, forestService, ganttForestProvider, rowsInfoCollectorFactory)
        })
    }

    override fun getBasicGraphSource(gantt: IGantt): BasicGraphSource {
        // Gantts sharing a mainGanttId get the same cached source while the entry lives.
        return basicGraphSourceCache[gantt.mainGanttId]
    }

    override fun clearCaches() {
        basicGraphSourceCache.invalidateAll()
    }

    override fun clearUserCaches(user: ApplicationUser) {
        // do nothing
    }

    companion object {
        /**
         * 1 hour converts to 3600 seconds, the default expiry handed to the cache settings.
         */
        private val CACHE_TIMEOUT = TimeUnit.HOURS.toSeconds(1)
    }
}
