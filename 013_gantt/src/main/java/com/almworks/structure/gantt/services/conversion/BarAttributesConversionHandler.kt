/*
 * Copies a converted planning task's bar attributes onto the issue it became, within one gantt.
 * Rows are looked up by gantt id plus the SHA-1 hex of the serialized item id. If the source has
 * no row, nothing happens. Otherwise the target row is reused or created, and type, fixed
 * duration, max capacity, leveling priority and auto-scheduling are copied before a single save.
 */
package com.almworks.structure.gantt.services.conversion

import com.almworks.structure.commons.db.AOHelper
import com.almworks.structure.commons.db.AOHelper.whereEq
import com.almworks.structure.gantt.log.createLogger
import com.almworks.structure.gantt.storage.entity.BarAttributesAO
import net.java.ao.DBParam
import org.apache.commons.codec.digest.DigestUtils

class BarAttributesConversionHandler(
    private val helper: AOHelper
) : GanttPlanningTaskConversionHandler {

    private val logger = createLogger(this)

    override fun handlePlanningTaskConversion(event: GanttPlanningTaskConversionEvent) {
        val ganttId = event.ganttId

        val source = barAttributes(ganttId, event.sourceGanttId)
        if (source == null) {
            logger.debug(
                "Copying planning task {} bar attributes skipped - attributes are empty.", event.sourceItemId.toString()
            )
            return
        }

        // A new row stores both the hash and the raw id, so later barAttributes lookups find it by
        // hash.
        val target = barAttributes(ganttId, event.targetGanttId) ?: helper.create(
            BarAttributesAO::class.java,
            DBParam("C_GANTT_ID", ganttId),
            DBParam("C_ITEM_ID_HASH", DigestUtils.sha1Hex(event.targetGanttId)),
            DBParam("C_ITEM_ID", event.targetGanttId)
        ) as BarAttributesAO

        target.setType(source.type)
        target.setFixedDuration(source.fixedDuration)
        target.setMaxCapacity(source.maxCapacity)
        target.setLevelingPriority(source.levelingPriority)
        target.setAutoScheduled(source.isAutoScheduled)
        target.save()
    }

    /**
     * Returns the first row matching both columns, or null when none exists.
     */
    private fun barAttributes(ganttId: Long, itemGanttId: String): BarAttributesAO? {
        return helper.find(
            BarAttributesAO::class.java,
            whereEq("C_GANTT_ID", ganttId),
            whereEq("C_ITEM_ID_HASH", DigestUtils.sha1Hex(itemGanttId))
        ).firstOrNull() as BarAttributesAO?
    }
}
