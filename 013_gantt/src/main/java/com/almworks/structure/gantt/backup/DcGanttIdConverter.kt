/*
 * Translates gantt ids between numeric item type ids in the local ItemTypeRegistry and the type
 * keys written to a backup. Each lookup error is rethrown as GanttIdConverterException. Restoring
 * goes through getOrCreateTypeId, so a type key with no local id receives a new one.
 */
package com.almworks.structure.gantt.backup

import com.almworks.jira.structure.api.error.StructureRuntimeException
import com.almworks.jira.structure.api.item.ItemTypeNotFoundException
import com.almworks.jira.structure.api.item.ItemTypeRegistry
import com.almworks.structure.gantt.backup.id.GanttIdConverter
import com.almworks.structure.gantt.backup.id.GanttIdConverterException

/**
 * Converts ganttId to/from data center style ids (values from `itemTypeRegistry`)
 */
class DcGanttIdConverter(private val itemTypeRegistry: ItemTypeRegistry) : GanttIdConverter {

    /**
     * The id must parse as an Int, and that number must be a known type in the registry; otherwise
     * a GanttIdConverterException with its own message is thrown.
     */
    override fun toBackup(ganttId: String): String = convert(ganttId) {
        try {
            itemTypeRegistry.getTypeKey(it.toInt())
        } catch (ex: NumberFormatException) {
            throw GanttIdConverterException("$it is not an Int", ex)
        } catch (ex: ItemTypeNotFoundException) {
            throw GanttIdConverterException("$it was not found in ItemTypeRegistry", ex)
        } catch (ex: StructureRuntimeException) {
            throw GanttIdConverterException(ex)
        }
    }

    /**
     * Restoring never fails because a key is unknown, since getOrCreateTypeId registers it; only a
     * StructureRuntimeException from the registry is wrapped.
     */
    override fun fromBackup(ganttId: String): String = convert(ganttId) {
        try {
            itemTypeRegistry.getOrCreateTypeId(it).toString()
        } catch (ex: StructureRuntimeException) {
            throw GanttIdConverterException(ex)
        }
    }

    /**
     * Performs the same key-to-id lookup, but passes the restore context to
     * convertWithRestoreContext.
     */
    override fun fromBackup(ganttId: String, ctx: RestoreContext): String = convertWithRestoreContext(ganttId, ctx) {
        try {
            itemTypeRegistry.getOrCreateTypeId(it).toString()
        } catch (ex: StructureRuntimeException) {
            throw GanttIdConverterException(ex)
        }
    }
}
