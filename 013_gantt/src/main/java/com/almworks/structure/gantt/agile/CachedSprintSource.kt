/*
 * Caches sprint lists per board and user key, loading misses through GreenHopperSprintSource and
 * expiring entries after a timeout. Before each lookup, checkForUpdates asks the item tracker for
 * changes since the last seen data version and drops all entries, only those of changed boards, or
 * none. The last version is shared state guarded by a lock, so concurrent callers handle each
 * update once. Failures while checking or loading are logged and turned into an empty list.
 */
package com.almworks.structure.gantt.agile

import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.jira.structure.api.item.ItemVersionUpdate
import com.almworks.jira.structure.api.lifecycle.CachingComponent
import com.almworks.jira.structure.api.pull.DataVersion
import com.almworks.structure.commons.agile.GreenHopperIntegration
import com.almworks.structure.commons.agile.Sprint
import com.almworks.structure.commons.platform.Cache
import com.almworks.structure.commons.platform.CommonCacheSettings
import com.almworks.structure.commons.platform.LocalCacheSettings
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.almworks.structure.gantt.log.createLogger
import com.atlassian.jira.user.ApplicationUser
import com.atlassian.jira.user.util.UserManager

class CachedSprintSource(private val userManager: UserManager, private val itemTracker: ItemTracker,
                         jiraAgile: GreenHopperIntegration, syncToolsFactory: SyncToolsFactory)
  : GanttSprintSource, CachingComponent {
  private val greenHopperSource = GreenHopperSprintSource(jiraAgile)
  /**
   * Version last returned by the item tracker; read and written only inside the lock.
   */
  private var lastItemVersion: DataVersion = DataVersion.ZERO
  private val lock = Object()

  private val cache: Cache<CacheKey, List<Sprint>>

  init {
    // CACHE_TIMEOUT, 3600 seconds, is passed along with the property name.
    val settings = LocalCacheSettings.fromCommon<CacheKey, List<Sprint>>(CommonCacheSettings.expireInSeconds("structure.gantt.sprints.cache.timeout", CACHE_TIMEOUT))
    cache = syncToolsFactory.getLocalCache("ganttSprintSource", settings, ::loadSprints)
  }

  /**
   * Keys hold the user key, not the user, so the user is looked up again on each load.
   */
  private fun loadSprints(key: CacheKey): List<Sprint> = greenHopperSource.getSprints(key.boardId,
    userManager.getUserByKey(key.userKey))

  override fun getSprints(boardId: Long, user: ApplicationUser?): List<Sprint> {
    val key = CacheKey(boardId, user?.key)
    try {
      // Invalidation runs before the read, so an entry for a changed board is dropped and reloaded
      // in this same call.
      checkForUpdates()
      return cache[key]
    } catch (e : Exception) {
      logger.error("Failed to load sprints from the Agile Board #${boardId} for $key", e.exceptionToLog)
      return listOf()
    }
  }

  override fun clearCaches() {
    cache.invalidateAll()
  }

  /**
   * Does nothing; entries leave the cache only through clearCaches, expiry or tracker updates.
   */
  @Deprecated("Deprecated in Java") override fun clearUserCaches(user: ApplicationUser) {}

  private fun checkForUpdates(): Unit =
    synchronized(lock) {
      val update = itemTracker.getUpdate(lastItemVersion)
      lastItemVersion = update.version
      // For example, an update touching boards 5 and 7 clears only keys whose boardId is 5 or 7,
      // for every user key.
      when (val scope = update.mustInvalidate()) {
        AllBoards -> cache.invalidateAll()
        None -> {}
        is BoardList -> invalidateBoards(scope.boardIds)
      }
    }


  private fun invalidateBoards(boardIds: Set<Long>) =
    cache.keys.forEach { key -> if (boardIds.contains(key.boardId)) cache.invalidate(key) }

  interface InvalidationScope

  object AllBoards : InvalidationScope

  object None : InvalidationScope

  data class BoardList(val boardIds: Set<Long>) : InvalidationScope

  /**
   * A null user is stored under a null user key, giving it its own entry per board.
   */
  data class CacheKey(val boardId: Long, val userKey: String?)

  /**
   * Unwraps Cache.LoadException so the log shows the loader's own failure; other exceptions are
   * logged as they are.
   */
  private val Exception.exceptionToLog: Throwable
    get() = ((this as? Cache.LoadException)?.cause ?: this)

  companion object {
    private const val CACHE_TIMEOUT = 3600L
    private const val BOARD_ITEM_TYPE = "com.almworks.jira.structure:type-board"

    @JvmStatic
    private fun ItemVersionUpdate.mustInvalidate(): InvalidationScope =
      when {
        // A full update lists no items to inspect, so every entry is dropped.
        isFull -> AllBoards
        else -> {
          val changedBoards = mutableSetOf<Long>()
          // The scan returns at the first user or sprint item, discarding board ids collected so
          // far.
          affectedItems.forEach {
            when (it.itemType) {
              BOARD_ITEM_TYPE -> changedBoards.add(it.longId)
              // any user or sprint change invalidates every board
              "com.almworks.jira.structure:type-user", "com.almworks.jira.structure:type-sprint" -> return AllBoards
            }
          }
          when {
            // No board, user or sprint item among the affected items leaves the cache as it is.
            changedBoards.isNotEmpty() -> BoardList(changedBoards)
            else -> None
          }
        }
      }

    private val logger = createLogger()
  }
}
