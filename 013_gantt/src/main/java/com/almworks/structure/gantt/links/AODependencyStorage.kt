/*
 * Persists Gantt bar dependencies as BarDependencyAO rows through AOHelper, each scoped by a gantt
 * id and holding the serialized source and target GanttIds plus their SHA-1 hex hashes. Every
 * lookup, count and delete matches on the hash columns, not the serialized strings, so queries
 * must hash exactly as create does: sha1Hex of serialize(). setLag reads rows through the private
 * find, then updates or removes them one by one.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.commons.db.AOHelper.whereEq
import com.almworks.structure.commons.db.AOHelper.whereIn
import com.almworks.structure.commons.db.AOHelper.whereOr
import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.gantt.StructureGanttId
import com.almworks.structure.gantt.services.deletion.GanttDeletionHandler
import com.almworks.structure.gantt.storage.entity.BarDependencyAO
import com.almworks.structure.gantt.storage.id.GanttId
import net.java.ao.DBParam
import org.apache.commons.codec.digest.DigestUtils

@Suppress("UNCHECKED_CAST")
class AODependencyStorage(private val aoHelper: AOHelper) : InternalDependencyStorage, GanttDeletionHandler {

  /**
   * Removes every dependency row whose C_GANTT_ID equals the deleted gantt's id.
   */
  override fun handleGanttDeletion(deletedGanttId: StructureGanttId) {
    aoHelper.delete(BarDependencyAO::class.java, whereEq("C_GANTT_ID", deletedGanttId.ganttId))
  }

  override suspend fun get(ganttId: Long, ganttItemIds: Set<GanttId>): List<BarDependencyAO> {
    // Hashes each requested item id and queries in chunks of BATCH_SIZE, each query matching rows
    // where either endpoint hash is in the chunk; 1200 ids give chunks of 499, 499 and 202, so
    // three queries whose results are concatenated.
    return ganttItemIds.asSequence().map { DigestUtils.sha1Hex(it.serialize()) }.chunked(BATCH_SIZE).flatMap { idHashes ->
      aoHelper.find(
              BarDependencyAO::class.java,
              whereEq("C_GANTT_ID", ganttId),
              whereOr(
                      whereIn("C_SOURCE_ITEM_ID_HASH", idHashes),
                      whereIn("C_TARGET_ITEM_ID_HASH", idHashes)
              )
      )
    }.toList()
  }

  override suspend fun getAll(ganttId: Long): List<BarDependencyAO> {
    return aoHelper.find(BarDependencyAO::class.java, whereEq("C_GANTT_ID", ganttId))
  }

  override suspend fun create(ganttId: Long, sourceId: GanttId, targetId: GanttId, type: BarDependency.Type, lag: Long?, mask: Int?) {
    val stringSource = sourceId.serialize()
    val stringTarget = targetId.serialize()
    // Both hashes come from the same serialized strings that are stored, so find, count and delete
    // can locate the row later by hash; mask and lag may be null.
    aoHelper.create(
        BarDependencyAO::class.java,
        DBParam("C_GANTT_ID", ganttId),
        DBParam("C_TYPE", type.name),
        DBParam("C_SOURCE_ITEM_ID_HASH", DigestUtils.sha1Hex(stringSource)),
        DBParam("C_TARGET_ITEM_ID_HASH", DigestUtils.sha1Hex(stringTarget)),
        DBParam("C_SOURCE_ITEM_ID", stringSource),
        DBParam("C_TARGET_ITEM_ID", stringTarget),
        DBParam("C_MASK", mask),
        DBParam("C_LAG_TIME", lag)
    )
  }

  override suspend fun delete(ganttId: Long, sourceId: GanttId, targetId: GanttId, type: BarDependency.Type) {
    aoHelper.delete(
        BarDependencyAO::class.java,
        whereEq("C_GANTT_ID", ganttId),
        whereEq("C_SOURCE_ITEM_ID_HASH", DigestUtils.sha1Hex(sourceId.serialize())),
        whereEq("C_TARGET_ITEM_ID_HASH", DigestUtils.sha1Hex(targetId.serialize())),
        whereEq("C_TYPE", type.name)
    )
  }

  override suspend fun count(ganttId: Long, sourceId: GanttId, targetId: GanttId, type: BarDependency.Type): Int {
    return aoHelper.count(
        BarDependencyAO::class.java,
        whereEq("C_GANTT_ID", ganttId),
        whereEq("C_SOURCE_ITEM_ID_HASH", DigestUtils.sha1Hex(sourceId.serialize())),
        whereEq("C_TARGET_ITEM_ID_HASH", DigestUtils.sha1Hex(targetId.serialize())),
        whereEq("C_TYPE", type.name)
    )
  }

  override suspend fun setLag(ganttId: Long, sourceId: GanttId, targetId: GanttId, type: BarDependency.Type, lag: Long?): Boolean {
    // Matches the exact gantt, endpoints and type; false is returned only when no such row exists.
    val aos = find(ganttId, sourceId, targetId, type)
    if (aos.isEmpty()) {
      return false
    }
    aos.forEach { dependencyAO ->
      if (lag == null && BarDependencyMask.of(dependencyAO.mask).isOnlyLagTime) {
        aoHelper.delete(BarDependencyAO::class.java, whereEq("C_ID", dependencyAO.id))
      } else {
        dependencyAO.setLagTime(lag)
        dependencyAO.save()
      }
    }
    return true
  }

  private fun find(ganttId: Long, sourceId: GanttId, targetId: GanttId, type: BarDependency.Type): List<BarDependencyAO> {
    return aoHelper.find(
        BarDependencyAO::class.java,
        whereEq("C_GANTT_ID", ganttId),
        whereEq("C_SOURCE_ITEM_ID_HASH", DigestUtils.sha1Hex(sourceId.serialize())),
        whereEq("C_TARGET_ITEM_ID_HASH", DigestUtils.sha1Hex(targetId.serialize())),
        whereEq("C_TYPE", type.name)
    )
  }

  companion object {
    /**
     * Upper bound on hashes per IN list; each query in get carries up to twice this many values,
     * one list per endpoint column.
     */
    private const val BATCH_SIZE = 499
  }
}
