/*
 * Stores and queries bar dependency rows through AOHelper, always scoped by gantt id. Each item id
 * is serialized, and its SHA-1 hex digest is the lookup key. The create method writes the digest
 * beside the serialized id, so find, count, delete and setLag match on the hash columns and the
 * type name. The setLag method builds on the private find and either updates the lag or removes
 * rows that hold only a lag.
 */
package com.almworks.structure.gantt.links

import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.commons.util.BatchListCollector
import com.almworks.structure.gantt.BarDependency
import com.almworks.structure.gantt.storage.entity.BarDependencyAO
import com.almworks.structure.gantt.storage.id.GanttId

import java.util.stream.Stream

import net.java.ao.DBParam

import org.apache.commons.codec.digest.DigestUtils

class AODependencyManagerImpl(private val aoHelper: AOHelper): AODependencyManager {
    companion object {
        // number of item hashes queried per "IN" predicate
        private const val BATCH_SIZE = 499
    }

    override fun get(ganttId: Long, ganttItemIds: Set<GanttId>): Stream<BarDependencyAO> {
        // Hashing here must match the hash columns written by create, or no rows would match.
        val itemHashes = ganttItemIds.stream().map { i -> DigestUtils.sha1Hex(i.serialize()) }
        // Hashes are split into lists of at most BATCH_SIZE, and one query runs per list; a row
        // matches when either its source or its target hash is in that list.
        return itemHashes.collect(BatchListCollector(BATCH_SIZE)).stream()
                .flatMap { sliceWithItemHashes -> (
                    aoHelper.find(BarDependencyAO::class.java,
                        AOHelper.whereEq(BarDependencyAO.GANTT_ID, ganttId),
                        AOHelper.whereOr(
                            AOHelper.whereIn("C_SOURCE_ITEM_ID_HASH", sliceWithItemHashes),
                            AOHelper.whereIn("C_TARGET_ITEM_ID_HASH", sliceWithItemHashes))
                    ).stream())
                }
    }

    override fun getAll(ganttId: Long): MutableList<BarDependencyAO> {
        return aoHelper.find(BarDependencyAO::class.java, AOHelper.whereEq(BarDependencyAO.GANTT_ID, ganttId))
    }

    override fun create(ganttId: Long, sourceId: GanttId, targetId: GanttId, type: BarDependency.Type,
            lag: Long?, mask: Int?) {
        // Each id is serialized once, and that string feeds both the stored id column and its
        // hash.
        val stringSource = sourceId.serialize()
        val stringTarget = targetId.serialize()
        // Mask and lag may be null and are written as given.
        aoHelper.create(BarDependencyAO::class.java,
                DBParam(BarDependencyAO.GANTT_ID, ganttId),
                DBParam(BarDependencyAO.TYPE, type.name),



                DBParam("C_SOURCE_ITEM_ID_HASH", DigestUtils.sha1Hex(stringSource)),
                DBParam("C_TARGET_ITEM_ID_HASH", DigestUtils.sha1Hex(stringTarget)),
                DBParam("C_SOURCE_ITEM_ID", stringSource),
                DBParam("C_TARGET_ITEM_ID", stringTarget),
                DBParam("C_MASK", mask),
                DBParam("C_LAG_TIME", lag)
        )
    }

    override fun delete(ganttId: Long, sourceId: GanttId, targetId: GanttId, type: BarDependency.Type) {
        // Removes every row of this gantt that matches the source hash, the target hash and the
        // type name.
        aoHelper.delete(BarDependencyAO::class.java, AOHelper.whereEq(BarDependencyAO.GANTT_ID, ganttId),
                AOHelper.whereEq("C_SOURCE_ITEM_ID_HASH", DigestUtils.sha1Hex(sourceId.serialize())),
                AOHelper.whereEq("C_TARGET_ITEM_ID_HASH", DigestUtils.sha1Hex(targetId.serialize())),
                AOHelper.whereEq(BarDependencyAO.TYPE, type.name)
        )
    }

    override fun count(ganttId: Long, sourceId: GanttId, targetId: GanttId, type: BarDependency.Type): Int {
        // Uses the same four predicates as delete and find, so it counts exactly the rows those
        // would touch.
        return aoHelper.count(BarDependencyAO::class.java, AOHelper.whereEq(BarDependencyAO.GANTT_ID, ganttId),
            AOHelper.whereEq("C_SOURCE_ITEM_ID_HASH", DigestUtils.sha1Hex(sourceId.serialize())),
            AOHelper.whereEq("C_TARGET_ITEM_ID_HASH", DigestUtils.sha1Hex(targetId.serialize())),
            AOHelper.whereEq(BarDependencyAO.TYPE, type.name)
        )
    }

    override fun setLag(ganttId: Long, sourceId: GanttId, targetId: GanttId, type: BarDependency.Type, lag: Long?): Boolean{
        // All rows with the same gantt, source, target and type are handled, not only the first.
        val rels = find(ganttId, sourceId, targetId, type)
        if (rels.isEmpty()) {
            return false
        }
        rels.forEach {
            // Clearing the lag on a row whose mask marks only the lag time leaves it with no
            // content, so the row is removed rather than kept empty. For example, lag null with an
            // only-lag mask deletes the row, while lag 5 just updates it.
            if (lag == null && BarDependencyMask.of(it.mask).isOnlyLagTime) {
                // delete bar dependency if it holds nothing but the lag
                aoHelper.delete(BarDependencyAO::class.java, AOHelper.whereEq("C_ID", it.id))
            } else {
                // set lag otherwise
                it.lagTime = lag
                // Each changed row is saved on its own.
                it.save()
            }
        }
        // True means at least one row matched, even if every match was deleted.
        return true
    }


    /**
     * Holds the shared lookup that setLag relies on, with the same predicates as count and delete.
     */
    private fun find(ganttId: Long, sourceId: GanttId, targetId: GanttId, type: BarDependency.Type): MutableList<BarDependencyAO> {
        return aoHelper.find(BarDependencyAO::class.java,
            AOHelper.whereEq(BarDependencyAO.GANTT_ID, ganttId),
            AOHelper.whereEq("C_SOURCE_ITEM_ID_HASH", DigestUtils.sha1Hex(sourceId.serialize())),
            AOHelper.whereEq("C_TARGET_ITEM_ID_HASH", DigestUtils.sha1Hex(targetId.serialize())),
            AOHelper.whereEq(BarDependencyAO.TYPE, type.name)
        )
    }
}
