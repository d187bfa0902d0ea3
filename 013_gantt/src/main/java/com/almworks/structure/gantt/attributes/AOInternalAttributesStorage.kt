/*
 * Keeps per-Gantt bar attributes as BarAttributesAO rows, with each row keyed by this storage's
 * ganttId and a SHA-1 hex hash of the item's serialized GanttId. find looks a row up by that key.
 * create inserts one, and the update methods change a row that was fetched earlier and then save
 * it. A type change to NONE deletes the row and asks the dependency provider to remove the item's
 * dependencies. Subclasses route their field updates through applyChanges, so the set-then-save
 * order stays in one place.
 */
package com.almworks.structure.gantt.attributes

import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.BarType
import com.almworks.structure.gantt.links.InternalDependencyProvider
import com.almworks.structure.gantt.services.Result
import com.almworks.structure.gantt.services.change.GanttChange
import com.almworks.structure.gantt.storage.entity.BarAttributesAO
import com.almworks.structure.gantt.storage.id.GanttId
import net.java.ao.DBParam
import org.apache.commons.codec.digest.DigestUtils

abstract class AOInternalAttributesStorage(
    protected val ganttId: Long, private val helper: AOHelper,
    private val dependencyProvider: InternalDependencyProvider
) : InternalBarAttributeStorage<BarAttributesAO> {
    override suspend fun find(itemGanttId: GanttId): BarAttributesAO? {
        // The hash column is used for matching; the full serialized id is stored separately in
        // create.
        val wheres = arrayOf(
            AOHelper.whereEq("C_GANTT_ID", ganttId),
            AOHelper.whereEq("C_ITEM_ID_HASH", DigestUtils.sha1Hex(itemGanttId.serialize()))
        )
        // If no row matches, the result is null; if several match, the first one returned is used.
        return helper.find(BarAttributesAO::class.java, *wheres).firstOrNull()
    }

    override suspend fun create(
        itemGanttId: GanttId, barType: BarType?, maxCapacity: Double?, autoSchedule: Boolean?, levelingPriority: Int?,
        fixedDuration: Long?
    ): Result<GanttChange> {
        // BarType.NONE means no row is written at all; a null barType still creates a row, just
        // without C_TYPE.
        if (barType != BarType.NONE) {
            // Each optional value that is null yields a null entry, which filterNotNull drops, so
            // that column is omitted from the insert.
            val params = arrayOf(
                DBParam("C_GANTT_ID", ganttId),
                DBParam("C_ITEM_ID_HASH", DigestUtils.sha1Hex(itemGanttId.serialize())),
                DBParam("C_ITEM_ID", itemGanttId.serialize()),
                barType?.let { DBParam("C_TYPE", it.name) },
                maxCapacity?.let { DBParam("C_MAX_CAPACITY", it) },
                autoSchedule?.let { DBParam("C_AUTO_SCHEDULE", it) },
                levelingPriority?.let { DBParam("C_LEVELING_PRIORITY", it) },
                fixedDuration?.let { DBParam("C_FIXED_DURATION", it) })
                .filterNotNull().toTypedArray()
            helper.create(BarAttributesAO::class.java, *params)
        }
        // No GanttChange is reported, whether or not a row was written.
        return Result.success(null)
    }

    override suspend fun updateType(attributes: BarAttributesAO, barType: BarType?): Result<GanttChange> {
        // NONE removes the attributes entirely instead of storing a NONE type.
        if (barType == BarType.NONE) {
            helper.delete(BarAttributesAO::class.java, arrayOf(attributes))
            // The item id is parsed back from the stored C_ITEM_ID text, since only that column
            // holds the unhashed id.
            val id = GanttId.parse(attributes.itemId)
            dependencyProvider.removeDependencies(id)
        } else {
            // A null barType writes a null type name into the row.
            attributes.setType(barType?.name)
            AOHelper.save(attributes)
        }
        return Result.success(null)
    }

    override suspend fun updateSchedulingMode(attributes: BarAttributesAO, autoSchedule: Boolean): Result<GanttChange> {
        return applyChanges(attributes) { it.setAutoScheduled(autoSchedule) }
    }

    /**
     * The caller must pass a row obtained from this storage; the setter mutates it in memory and
     * save persists it, and the result always carries a null change.
     */
    protected fun applyChanges(barAttributesAO: BarAttributesAO, fieldSetter: (BarAttributesAO) -> Unit): Result<GanttChange> {
        fieldSetter(barAttributesAO)
        AOHelper.save(barAttributesAO)
        return Result.success(null)
    }
}
