/*
 * Backs up and restores custom markers that belong to Gantt charts. Rows are chosen by the
 * context's gantt IDs and read in gantt then marker ID order. On restore each marker's gantt ID is
 * translated through the restore context, and no ID column is written.
 */
package com.almworks.structure.gantt.backup.managers

import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.gantt.backup.AOLongColumnFilter
import com.almworks.structure.gantt.backup.BackupContext
import com.almworks.structure.gantt.backup.DBRestoreHelper
import com.almworks.structure.gantt.backup.IdProcessingType
import com.almworks.structure.gantt.backup.RestoreContext
import com.almworks.structure.gantt.backup.dto.CustomMarkerEntityDto
import com.almworks.structure.gantt.backup.xml.CustomMarkerXmlParser
import com.almworks.structure.gantt.storage.entity.CustomMarkerAO
import net.java.ao.DBParam

class CustomMarkersBackupManager(
        restoreHelper: DBRestoreHelper,
        aoHelper: AOHelper
) : AOBackupManager<CustomMarkerAO, Long, CustomMarkerEntityDto>(
        CustomMarkerXmlParser,
        restoreHelper,
        aoHelper
) {
    override val entityClass: Class<CustomMarkerAO> = CustomMarkerAO::class.java
    override val priority: Int = 10120
    override val idProcessingType: IdProcessingType = IdProcessingType.AUTO
    override val rootElementName: String = "customMarkers"

    /**
     * Unlike configs, markers are always filtered by the context's gantt IDs, whatever kind of
     * context it is.
     */
    override fun createEntityFilter(ctx: BackupContext): AOLongColumnFilter = AOLongColumnFilter("C_GANTT_ID", ctx.ganttIds)

    override fun createEntitySorters(): List<AOHelper.Sort> =
            listOf(aoHelper.ascending("C_GANTT_ID"), aoHelper.ascending("C_ID"))

    /**
     * The marker is attached to the gantt ID the restore context maps the backed-up one to, not to
     * the original.
     */
    override fun toDBParams(dto: CustomMarkerEntityDto, ctx: RestoreContext): List<DBParam> =
            listOf(
                    DBParam("C_GANTT_ID", ctx.mapGanttId(dto.ganttId)),
                    DBParam("C_NAME", dto.name),
                    DBParam("C_DATE", dto.date),
                    DBParam("C_COLOR_ID", dto.colorId),
                    DBParam("C_CUSTOM_COLOR", dto.customColor),
                    DBParam("C_ALWAYS_VISIBLE", dto.alwaysVisible)
            )

    /**
     * A null alwaysVisible is stored in the DTO as false.
     */
    override fun fromAO(ao: CustomMarkerAO): CustomMarkerEntityDto = with (ao) {
        CustomMarkerEntityDto(ganttId, date, name, colorId, customColor, alwaysVisible ?: false)
    }
}
