/*
 * Stores each gantt's custom markers as database entities through AOHelper and turns them back
 * into CustomMarker values. update applies a batch in a fixed order: creations, then updates, then
 * deletions. It checks updates and deletions against a snapshot of the gantt's rows loaded before
 * any change, and it collects failures per item instead of aborting. Reads skip rows whose stored
 * date id cannot be converted, logging a warning for each.
 */
package com.almworks.structure.gantt.timeline

import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.commons.db.StorageSubsystemException
import com.almworks.structure.gantt.calendar.CalendarUtils
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.storage.entity.CustomMarkerAO
import com.google.common.collect.Lists
import net.java.ao.DBParam
import java.time.LocalDate

class AOCustomMarkerManager(private val aoHelper: AOHelper) : CustomMarkerManager {
    /**
     * Inserts one row tied to the gantt, storing the date as a date id, and returns the id the
     * database generated.
     */
    private fun create(ganttId: Long, marker: CustomMarker): Long {
        val entity = aoHelper.create(CustomMarkerAO::class.java,
                DBParam("C_GANTT_ID", ganttId),
                DBParam("C_DATE", CalendarUtils.toDateId(marker.date)),
                DBParam("C_NAME", marker.name),
                DBParam("C_COLOR_ID", marker.colorId),
                DBParam("C_CUSTOM_COLOR", marker.customColor),
                DBParam("C_ALWAYS_VISIBLE", marker.alwaysVisible)
        )
        return entity.id
    }

    /**
     * Copies every editable field onto an already loaded entity and saves it; the gantt id is left
     * untouched, so an update never moves a marker to another gantt.
     */
    private fun updateEntity(marker: CustomMarker, entity: CustomMarkerAO): Unit {
        entity.date = CalendarUtils.toDateId(marker.date)
        entity.name = marker.name
        entity.colorId = marker.colorId
        entity.customColor = marker.customColor
        entity.alwaysVisible = marker.alwaysVisible
        AOHelper.save(entity)
    }

    private fun listEntities(ganttId: Long): List<CustomMarkerAO> =
            aoHelper.find(CustomMarkerAO::class.java,
                    AOHelper.whereEq("C_GANTT_ID", ganttId))

    override fun update(ganttId: Long, update: CustomMarkersUpdate): CustomMarkersUpdateResult {
        val addedIds = Lists.newArrayListWithCapacity<Long>(update.created.size)
        val failedToCreate = ArrayList<CustomMarker>()
        val failedToUpdate = ArrayList<Long>()
        val failedToRemove = ArrayList<Long>()

        // The snapshot is taken before any creation, so ids in updated or deleted must belong to
        // this gantt at the start; markers created in this same batch are not in it.
        val dbMarkers = listEntities(ganttId).associateBy { it.id }

        for (marker in update.created) {
            try {
                val newId = create(ganttId, marker)
                addedIds.add(newId)
            } catch (e: StorageSubsystemException) {
                logger.warn("Failed to create custom marker \"${marker.name}\"", e)
                failedToCreate.add(marker)
                // keeps addedIds aligned with update.created; 0 marks a failed creation
                addedIds.add(0L)
            }
        }

        for (marker in update.updated) {
            val ao = dbMarkers[marker.id]
            if (ao != null) {
                try {
                    updateEntity(marker, ao)
                } catch (e: StorageSubsystemException) {
                    logger.warn("Failed to update custom marker #${marker.id}", e)
                    failedToUpdate.add(marker.id)
                }
            } else {
                // An id missing from the snapshot, such as one from another gantt, is reported as
                // a failed update without touching the database.
                failedToUpdate.add(marker.id)
            }
        }

        for (id in update.deleted) {
            // Unknown ids are skipped silently and are not reported in failedToRemove.
            if (!dbMarkers.containsKey(id)) continue
            try {
                aoHelper.delete(CustomMarkerAO::class.java,
                        AOHelper.whereEq("C_ID", id))
            } catch (e: StorageSubsystemException) {
                logger.warn("Failed to delete custom marker #${id}", e)
                failedToRemove.add(id)
            }
        }

        return CustomMarkersUpdateResult(addedIds, failedToCreate, failedToUpdate, failedToRemove)
    }

    override fun list(ganttId: Long): List<CustomMarker> {
        val aos = listEntities(ganttId)

        if (aos.isEmpty()) return emptyList()

        val result = Lists.newArrayListWithCapacity<CustomMarker>(aos.size)

        // Rows with invalid dates map to null and are dropped, so the result can be shorter than
        // aos.
        aos.mapNotNullTo(result) { it.toCustomMarker() }

        // Ids are sorted so callers get a stable order regardless of how the database returns
        // rows.
        result.sortBy { it.id }

        return result
    }

    override operator fun get(ganttId: Long, id: Long): CustomMarker? {
        val ao = aoHelper.get(CustomMarkerAO::class.java, id)
        // The row is fetched by id alone, so a marker belonging to a different gantt yields null
        // rather than being exposed.
        return if (ao != null && ao.ganttId == ganttId) ao.toCustomMarker() else null
    }

    override fun removeAll(ganttId: Long) {
        aoHelper.delete(CustomMarkerAO::class.java,
                AOHelper.whereEq("C_GANTT_ID", ganttId))
    }

    companion object {
        private val logger = createLogger()

        /**
         * Returns null for an unreadable date, and a null alwaysVisible in storage becomes false.
         */
        private fun CustomMarkerAO.toCustomMarker(): CustomMarker? {
            val date = toLocalDateSafe(this.date)
            if (date == null) {
                logger.warn("Ignoring custom marker #{} \"{}\" with invalid date {}", id, name, this.date)
                return null
            }

            return CustomMarker(
                    id,
                    name,
                    date,
                    colorId,
                    customColor,
                    alwaysVisible ?: false
            )
        }

        /**
         * Only InvalidDateIdException is turned into null; any other exception from the conversion
         * propagates.
         */
        private fun toLocalDateSafe(dateId: Int): LocalDate? =
                try {
                    CalendarUtils.toLocalDate(dateId)
                } catch (e: CalendarUtils.InvalidDateIdException) {
                    null
                }
    }
}
