/*
 * Backs up and restores per-gantt resource attribute rows between ResourceAttributesAO and
 * ResourceAttributesEntityDto. fromAO copies the columns unchanged, including the resource item
 * id, which is not run through an id converter here. On restore, toDBParams remaps the gantt id
 * and the optional calendar id through the RestoreContext and recomputes the item id hash. Rows
 * are chosen by the context's gantt ids and sorted by gantt id, then row id.
 */
package com.almworks.structure.gantt.backup.managers

import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.backup.AOLongColumnFilter
import com.almworks.structure.gantt.backup.BackupContext
import com.almworks.structure.gantt.backup.DBRestoreHelper
import com.almworks.structure.gantt.backup.IdProcessingType
import com.almworks.structure.gantt.backup.RestoreContext
import com.almworks.structure.gantt.backup.dto.ResourceAttributesEntityDto
import com.almworks.structure.gantt.backup.xml.ResourceAttributesXmlParser
import com.almworks.structure.gantt.storage.entity.ResourceAttributesAO
import net.java.ao.DBParam
import org.apache.commons.codec.digest.DigestUtils

internal class ResourceAttributesBackupManager(
     restoreHelper: DBRestoreHelper,
     aoHelper: AOHelper
) : AOBackupManager<ResourceAttributesAO, Long, ResourceAttributesEntityDto>(
    ResourceAttributesXmlParser,
    restoreHelper,
    aoHelper
) {
    override val rootElementName = "resourceAttributes"
    override val priority = 10080
    override val entityClass = ResourceAttributesAO::class.java
    override val idProcessingType: IdProcessingType = IdProcessingType.AUTO

    override fun fromAO(ao: ResourceAttributesAO) = ResourceAttributesEntityDto(
        ao.ganttId,
        ao.resourceItemId,
        ao.calendarId,
        ao.zoneId,
        ao.availability,
        ao.defaultCapacity,
        ao.attributeFlags
    )

    override fun toDBParams(dto: ResourceAttributesEntityDto, ctx: RestoreContext): List<DBParam> {
        // A missing calendar id stays null instead of being mapped, so the column is written as
        // null.
        val calendarId = dto.calendarId?.let { ctx.mapCalendarId(it) }
        // The hash is not taken from the backup. It is recomputed from the resource item id as a
        // 40-character SHA-1 hex string, so it always matches the id written beside it.
        return listOf(
            DBParam("C_GANTT_ID", ctx.mapGanttId(dto.ganttId)),
            DBParam("C_RESOURCE_ITEM_ID", dto.resourceItemId),
            DBParam(
                "C_RESOURCE_ITEM_ID_HASH", DigestUtils.sha1Hex(dto.resourceItemId)
            ),
            DBParam("C_CALENDAR_ID", calendarId),
            DBParam("C_ZONE_ID", dto.zoneId),
            DBParam("C_AVAILABILITY", dto.availability),
            DBParam("C_DEFAULT_CAPACITY", dto.capacity),
            DBParam("C_ATTRIBUTE_FLAGS", dto.attributeFlags),
        )
    }

    /**
     * Ordering by row id within each gantt keeps the read order of a gantt's rows fixed.
     */
    override fun createEntitySorters() = listOf(aoHelper.ascending("C_GANTT_ID"), aoHelper.ascending("C_ID"))

    override fun createEntityFilter(ctx: BackupContext): AOLongColumnFilter {
        return AOLongColumnFilter("C_GANTT_ID", ctx.ganttIds)
    }
}
