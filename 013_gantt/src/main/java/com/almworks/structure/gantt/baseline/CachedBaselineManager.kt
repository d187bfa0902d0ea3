/*
 * Serves baseline operations by handing them to an AOBaselineManager and keeping a cache of
 * baseline lists keyed by gantt id. List reads go through the cache, which calls the AO manager
 * through its loader on a miss. Create, rename, remove, update and creator changes go to the AO
 * manager first and then invalidate the cached lists of the gantts they touch. Gantt deletion and
 * clearCaches drop entries directly, while single-baseline reads, parsing, serialization and
 * access checks pass straight through without caching.
 */
package com.almworks.structure.gantt.baseline

import com.almworks.jira.structure.api.StructurePluginHelper
import com.almworks.jira.structure.api.item.ItemTracker
import com.almworks.jira.structure.api.lifecycle.CachingComponent
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.commons.platform.Cache
import com.almworks.structure.commons.platform.CommonCacheSettings
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.almworks.structure.gantt.gantt.GanttManager
import com.almworks.structure.gantt.gantt.StructureGanttId
import com.almworks.structure.gantt.services.PermissionService
import com.almworks.structure.gantt.services.conversion.GanttPlanningTaskConversionEvent
import com.almworks.structure.gantt.services.conversion.GanttPlanningTaskConversionHandler
import com.almworks.structure.gantt.services.deletion.GanttDeletionHandler
import com.almworks.structure.gantt.user.anonymize.GanttAnonymizeEntry
import com.almworks.structure.gantt.user.anonymize.GanttUserKeyChangedHandler
import com.atlassian.jira.user.ApplicationUser

class CachedBaselineManager(aoHelper: AOHelper,
                            itemTracker: ItemTracker,
                            private val ganttManager: GanttManager,
                            baselineHelper: BaselineHelper,
                            private val structurePluginHelper: StructurePluginHelper,
                            override val permissionService: PermissionService,
                            syncToolsFactory: SyncToolsFactory) : BaselineManagerInternal, GanttUserKeyChangedHandler,
  GanttDeletionHandler, BaselineAccessChecker, CachingComponent, GanttPlanningTaskConversionHandler {
  /**
   * Each entry holds the full baseline list of one gantt, so any write that adds, removes or
   * alters a baseline must invalidate its gantt's entry, or list returns stale data.
   */
  private val ganttIdToList: Cache<Long, List<BaselineInfo>>
  private val aoManager = AOBaselineManager(baselineHelper, aoHelper, itemTracker, permissionService)

  init {
    val settings = CommonCacheSettings.slowlyExpiring("structure.gantt.baseline.cache.timeout")
    ganttIdToList = syncToolsFactory.getCache("ganttBaselineIdToList", settings, IdToListsCacheLoader())
  }

  override fun list(ganttId: Long): List<BaselineInfo> {
    try {
      // The VIEW check runs on every call, even on a cache hit, because the cache key is only the
      // gantt id.
      checkAccessible(BaselinePermissionSubject.gantt(ganttId), BaselinePermission.VIEW)
      return ganttIdToList.get(ganttId)
    } catch (e: Cache.LoadException) {
      // Loader failures arrive wrapped in Cache.LoadException, so the cause is rethrown and
      // callers see the original exception.
      throw unwrapException(e)
    }
  }

  override fun get(baselineId: Long): BaselineInfo = aoManager.get(baselineId)

  override fun create(ganttId: Long, name: String, params: BaselineCreateParams): BaselineInfo {
    val created = aoManager.create(ganttId, name, params)
    // Invalidating after the write makes the next list call reload and include the new baseline.
    invalidate(created)
    return created
  }

  override fun rename(baselineId: Long, name: String): Pair<BaselineInfo, BaselineInfo> {
    val (old, new) = aoManager.rename(baselineId, name)
    // Both versions are passed; invalidate drops each distinct gantt id once, so a rename within
    // one gantt clears a single entry.
    invalidate(old, new)
    return old to new
  }

  override fun remove(baselineId: Long): BaselineInfo {
    val removed = aoManager.remove(baselineId)
    invalidate(removed)
    return removed
  }

  override fun getData(baselineId: Long): BaselineDataDto {
    return aoManager.getData(baselineId)
  }

  /**
   * Like create, rename and remove, this invalidates the cached list.
   */
  override fun update(baselineId: Long, update: BaselineUpdateParams) {
    aoManager.update(baselineId, update)
    // The update call returns nothing, so the baseline is read again to learn which gantt's list
    // to invalidate.
    invalidate(aoManager.get(baselineId))
  }

  override fun parse(baselineData: String): BaselineDataDto? {
    return aoManager.parse(baselineData)
  }

  override fun serialize(baselineData: BaselineDataDto): String {
    return aoManager.serialize(baselineData)
  }

  override fun handleGanttDeletion(deletedGanttId: StructureGanttId) {
    // Only the cached list is dropped here; this handler does not touch stored baselines.
    ganttIdToList.invalidate(deletedGanttId.ganttId)
  }

  override fun handlePlanningTaskConversion(event: GanttPlanningTaskConversionEvent) {
    aoManager.handlePlanningTaskConversion(event)
  }

  override fun isAccessible(subject: BaselinePermissionSubject, permission: BaselinePermission): Boolean {
    return aoManager.isAccessible(subject, permission)
  }

  override fun handleUserKeyChange(fromUserKey: String, toUserKey: String) {
    // Baselines are listed before their creators change, and their gantt ids are used to
    // invalidate only after every change has been written.
    val changedBaselines = aoManager.listByCreator(fromUserKey)
    changedBaselines.forEach { aoManager.changeCreator(it.id, toUserKey) }
    changedBaselines.forEach(this::invalidate)
  }

  override fun getAffectedUserKeyChangedEntries(userKey: String): List<GanttAnonymizeEntry> {
    val changedBaselines = aoManager.listByCreator(userKey)
    return changedBaselines.map { baseline ->
      val gantt = ganttManager.getGantt(baseline.ganttId)
      // If the gantt is not found, the entry gets a null structure id instead of failing.
      val structureId: Long? = gantt.map { it.structureId }.orElseGet { null }
      // The description text is localized, with the baseline name as its argument.
      val i18nDescription = structurePluginHelper.i18n.getText("s.gantt.anonymize.baseline.description", baseline.name)
      GanttAnonymizeEntry(i18nDescription, structureId)
    }
  }

  internal fun invalidate(vararg baseline: BaselineInfo) {
    // For example, baselines in gantts 5, 5 and 7 give ids [5, 7], so each entry is invalidated
    // once.
    val ganttIds = baseline.map { it.ganttId }.distinct()
    ganttIds.forEach {
      ganttIdToList.invalidate(it)
    }
  }

  override fun clearCaches() {
    ganttIdToList.invalidateAll()
  }

  @Deprecated("Deprecated in Java")
  override fun clearUserCaches(user: ApplicationUser) {
    // we do not maintain user-related caches
  }

  companion object {
    @JvmStatic
    private fun unwrapException(e: Cache.LoadException): Throwable {
      // A LoadException without a cause is returned as is.
      return e.cause ?: e
    }
  }

  /**
   * An inner class, so it can reach aoManager; the cache calls load with a gantt id on a miss.
   */
  private inner class IdToListsCacheLoader : Cache.Loader<Long, List<BaselineInfo>> {
    override fun load(key: Long): List<BaselineInfo> {
      return aoManager.list(key)
    }
  }
}
