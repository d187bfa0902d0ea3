/*
 * Keeps saved column definitions in an Active Objects table and serves reads through two caches.
 * One cache is keyed by owner key, with "*" for global columns, and holds that owner's column
 * list; the other is keyed by column id. Reads go through find, which turns cache load failures
 * into StorageSubsystemException. Each write goes to the database first and then invalidates both
 * the affected owner's group entry and the column's id entry, so the next read reloads them.
 */
package com.almworks.jira.structure.savedcolumn

import com.almworks.jira.structure.api.auth.StructureAuth
import com.almworks.jira.structure.api.error.StructureErrors
import com.almworks.jira.structure.api.lifecycle.CachingComponent
import com.almworks.jira.structure.api.util.StructureUtil
import com.almworks.jira.structure.db.SavedColumnAO
import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.commons.db.StorageSubsystemException
import com.almworks.structure.commons.platform.Cache
import com.almworks.structure.commons.platform.CommonCacheSettings
import com.almworks.structure.commons.platform.SyncToolsFactory
import com.almworks.structure.commons.util.CommonUtil
import com.atlassian.jira.user.ApplicationUser
import net.java.ao.DBParam
import org.slf4j.LoggerFactory
import java.util.Optional

class SavedColumnIOImpl(
  private val activeObjects: AOHelper,
  syncToolsFactory: SyncToolsFactory
) : CachingComponent, SavedColumnIO {
  
  /**
   * Each entry holds every column of one owner, loaded in a single query by ColumnGroupLoader;
   * expiry is read from the named timeout setting.
   */
  private val groupCache =
    syncToolsFactory.getCache(
      "savedColumnGroups",
      CommonCacheSettings.slowlyExpiring("structure.savedColumnGroups.cache.timeout"),
      ColumnGroupLoader()
    )
  /**
   * Values are Optional, so an id with no row is cached as empty instead of being queried again on
   * every lookup.
   */
  private val columnCache =
    syncToolsFactory.getCache(
      "savedColumnItems",
      CommonCacheSettings.slowlyExpiring("structure.savedColumnItems.cache.timeout"),
      ColumnLoader()
    )
  
  private class SavedColumns(val columnsList: List<StoredColumn>) {
    // The map is built only on the first lookup by id; if two entries share an id, associateBy
    // keeps the last one.
    val columnsMap by lazy { columnsList.associateBy { it.id } }
    
    companion object {
      /**
       * Shared instance returned for any owner with no rows.
       */
      val EMPTY = SavedColumns(emptyList())
    }
  }
  
  /**
   * If fromJson returns null for the stored parameters, the !! throws NullPointerException.
   */
  private fun SavedColumnAO.toSavedColumn() =
    StoredColumn(
      id.toLong(),
      name,
      description,
      owner,
      type,
      StructureUtil.fromJson(parameters)!!
    )
  
  override fun findUserColumns(userKey: String) = find {
    groupCache.get(userKey).columnsList
  }
  
  override fun findGlobalColumns() = find {
    groupCache.get(GLOBAL_KEY).columnsList
  }
  
  override fun findColumn(id: Long) = find {
    columnCache.get(id).orElse(null)
  }
  
  /**
   * Bypasses both caches and returns only rows with a non-null owner, so global columns are never
   * included.
   */
  override fun findAllUserColumnsUncached(): List<StoredColumn> {
    val aos = activeObjects.find(SavedColumnAO::class.java, AOHelper.whereNotNull("C_OWNER"))
    
    if (aos.isEmpty()) return emptyList()
    return aos.map { it.toSavedColumn() }
  }
  
  /**
   * Only Cache.LoadException is wrapped; any other exception propagates unchanged.
   */
  private fun <T> find(action: () -> T): T = try {
    action()
  } catch (e: Cache.LoadException) {
    SavedColumnIOImpl.logger.warn("Error while loading saved columns")
    throw StorageSubsystemException(e)
  }
  
  override fun createGlobalColumn(input: SavedColumnInputParameters): StoredColumn {
    // A null owner makes the row global.
    val column = create0(input, null)
    
    groupCache.invalidate(GLOBAL_KEY)
    // Clears any empty Optional cached by an earlier lookup of this id.
    columnCache.invalidate(column.id)
    
    return column
  }
  
  override fun createUserColumn(input: SavedColumnInputParameters, ownerKey: String): StoredColumn {
    val column = create0(input, ownerKey)
    
    groupCache.invalidate(ownerKey)
    columnCache.invalidate(column.id)
    
    return column
  }
  
  override fun restoreColumn(id: Long, input: SavedColumnInputParameters, ownerKey: String?) {
    // Inserts the row with the given id instead of a generated one.
    activeObjects.createWithID(
      SavedColumnAO::class.java,
      id.toInt(),
      DBParam("C_NAME", input.name),
      DBParam("C_DESCRIPTION", input.description),
      DBParam("C_TYPE", input.type),
      DBParam("C_OWNER", ownerKey),
      DBParam("C_PARAMETERS", StructureUtil.toJson(input.parameters))
    )
    // A null owner belongs to the global group.
    groupCache.invalidate(ownerKey ?: GLOBAL_KEY)
    columnCache.invalidate(id)
  }
  
  override fun update(id: Long, input: SavedColumnInputParameters, validate: (String?) -> Unit) {
    // Throws the not-exists structure error if no row has this id.
    val ao = get(CommonUtil.toInt(id))
    
    // Runs before any field changes, so a throwing validator leaves the row unsaved and the caches
    // untouched.
    validate(ao.owner)
    
    ao.name = input.name
    ao.description = input.description
    ao.type = input.type
    ao.parameters = StructureUtil.toJson(input.parameters)
    
    AOHelper.save(ao)
    
    // The owner is not changed by update, so only this one group needs invalidating.
    val owner = ao.owner ?: GLOBAL_KEY
    groupCache.invalidate(owner)
    columnCache.invalidate(id)
  }
  
  override fun makeGlobal(id: Long) {
    val ao = get(CommonUtil.toInt(id))
    
    val prevOwner = ao.owner
    
    // Moves the column into the global group. Both the old owner's group and the global group must
    // then be invalidated, or the column would appear in neither or in both.
    ao.owner = null
    
    AOHelper.save(ao)
    
    if (prevOwner != null) {
      groupCache.invalidate(prevOwner)
    }
    groupCache.invalidate(GLOBAL_KEY)
    columnCache.invalidate(id)
  }
  
  override fun delete(id: Long, validate: (String?) -> Unit) {
    val ao = get(CommonUtil.toInt(id))
    
    val owner = ao.owner
    
    validate(owner)
    
    // The owner is read before deleting so the right group entry can be invalidated afterwards.
    activeObjects.delete(SavedColumnAO::class.java, CommonUtil.toInt(id))
    
    groupCache.invalidate(owner ?: GLOBAL_KEY)
    columnCache.invalidate(id)
  }
  
  override fun clearCaches() {
    groupCache.invalidateAll()
    columnCache.invalidateAll()
  }
  
  @Deprecated("Deprecated in Java")
  override fun clearUserCaches(user: ApplicationUser) {
    // Checking first avoids loading the user's group from the database just to invalidate it.
    if (groupCache.containsKey(user.key)) {
      for (it in groupCache.get(user.key).columnsList) {
        columnCache.invalidate(it.id)
      }
    }
    groupCache.invalidate(user.key)
  }
  
  private fun create0(input: SavedColumnInputParameters, ownerKey: String?): StoredColumn {
    val ao = activeObjects.create(
      SavedColumnAO::class.java,
      DBParam("C_NAME", input.name),
      DBParam("C_DESCRIPTION", input.description),
      DBParam("C_TYPE", input.type),
      DBParam("C_OWNER", ownerKey),
      DBParam("C_PARAMETERS", StructureUtil.toJson(input.parameters))
    )
    
    // Built from the input rather than re-read, so parameters is the caller's object, not a parse
    // of the stored JSON.
    return StoredColumn(
      ao.id.toLong(),
      input.name,
      input.description,
      ownerKey,
      input.type,
      input.parameters
    )
  }
  
  private fun get(id: Int) =
    activeObjects.get(SavedColumnAO::class.java, id)
      ?: throw StructureErrors.SAVED_COLUMN_NOT_EXISTS_OR_NOT_ACCESSIBLE
      .withMessage("Cannot find a saved column with id: $id")
  
  private inner class ColumnGroupLoader : Cache.Loader<String, SavedColumns> {
    override fun load(key: String): SavedColumns {
      // For example, key "*" selects rows whose owner is null, while "jdoe" selects rows whose
      // owner equals "jdoe".
      val condition = if (GLOBAL_KEY == key) AOHelper.whereNull("C_OWNER") else AOHelper.whereEq("C_OWNER", key)
      
      val aos = activeObjects.find(SavedColumnAO::class.java, condition)
      if (aos.isEmpty()) return SavedColumns.EMPTY
      return SavedColumns(aos.map { it.toSavedColumn() })
    }
  }
  
  // Looks in the already cached groups first (current user, then global, then others) before hitting the database
  private inner class ColumnLoader : Cache.Loader<Long, Optional<StoredColumn>> {
    override fun load(key: Long): Optional<StoredColumn> {
      val keys = groupCache.keys
      val userKey = StructureAuth.getUserKey()
      
      // The current user's group is checked first, then the global group, then every other cached
      // owner.
      if (userKey != null && keys.contains(userKey)) {
        groupCache.get(userKey).columnsMap[key]?.let { return Optional.of(it) }
      }
      
      if (keys.contains(GLOBAL_KEY)) {
        groupCache.get(GLOBAL_KEY).columnsMap[key]?.let { return Optional.of(it) }
      }
      
      for (owner in keys) {
        if (owner != userKey && owner != GLOBAL_KEY) {
          groupCache.get(owner).columnsMap[key]?.let { return Optional.of(it) }
        }
      }
      
      // A missing row yields Optional.empty, which stays cached until this id is invalidated.
      return Optional.ofNullable(activeObjects.get(SavedColumnAO::class.java, key.toInt())?.toSavedColumn())
    }
  }
  
  companion object {
    private val logger = LoggerFactory.getLogger(SavedColumnIOImpl::class.java)
    // Group cache key for columns that have no owner
    private const val GLOBAL_KEY = "*"
  }
}
