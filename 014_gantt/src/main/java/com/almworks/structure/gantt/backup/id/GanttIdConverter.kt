/*
 * Rewrites a serialized gantt id by parsing it, passing each structure identity through a
 * converter that replaces the text before its first slash, and serializing the result. A weak id
 * has every identity in its chain converted, while any other id has its single structure identity
 * converted. Unparsable ids and identities without a type prefix become GanttIdConverterException.
 */
package com.almworks.structure.gantt.backup.id

import com.almworks.structure.gantt.backup.RestoreContext
import com.almworks.structure.gantt.storage.id.GanttId
import com.almworks.structure.gantt.storage.id.StrongGanttId
import com.almworks.structure.gantt.storage.id.WeakGanttId

interface GanttIdConverter {
    @Throws(GanttIdConverterException::class)
    fun toBackup(ganttId: String): String
    @Throws(GanttIdConverterException::class)
    fun fromBackup(ganttId: String): String
    @Throws(GanttIdConverterException::class)
    fun fromBackup(ganttId: String, ctx: RestoreContext): String

    /**
     * As [convert], each identity first mapped through the restore context (the item ids that a migration
     * recorded), then its type prefix through [mapId].
     */
    fun convertWithRestoreContext(ganttId: String, ctx: RestoreContext, mapId: (String) -> String): String =
        convertIdentities(ganttId) { id -> convertTypeId(ctx.mapItemId(id), mapId) }

    fun convert(ganttId: String, mapId: (String) -> String): String =
        convertIdentities(ganttId) { id -> convertTypeId(id, mapId) }

    /**
     * Only the part before the first slash goes through mapId and the rest from the slash on is
     * kept, so "a/7" maps "a". The check is pos > 0, so "/7" or an id with no slash throws.
     */
    private fun convertTypeId(id: String, mapId: (String) -> String): String {
        val pos = id.indexOf('/')
        return if (pos > 0) {
            mapId(id.substring(0, pos)) + id.substring(pos)
        } else {
            throw GanttIdConverterException("Identity type was not found in $id")
        }
    }

    private fun convertIdentities(ganttId: String, convTypeId: (String) -> String): String {
        val id = try {
             GanttId.parse(ganttId)
        } catch (ex: IllegalArgumentException) {
            throw GanttIdConverterException("could not parse $ganttId")
        }

        // The protocol is copied unchanged, and only the identities are rewritten.
        val newId: GanttId =
            if (id is WeakGanttId) {
                WeakGanttId(id.protocol, id.chain.map(convTypeId))
            } else {
                StrongGanttId(id.protocol, convTypeId(id.structureIdentity))
            }
        return newId.serialize()
    }
}
