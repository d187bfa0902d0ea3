package com.almworks.structure.gantt.backup.id

import com.almworks.structure.gantt.storage.id.GanttId
import com.almworks.structure.gantt.storage.id.StrongGanttId
import com.almworks.structure.gantt.storage.id.WeakGanttId

interface GanttIdConverter {
    @Throws(GanttIdConverterException::class)
    fun toBackup(ganttId: String): String
    @Throws(GanttIdConverterException::class)
    fun fromBackup(ganttId: String): String

    /**
     * Rewrites only the type prefix of each identity (the part before the first '/'); the '/' and
     * everything after it are kept verbatim, e.g. "a/42" with mapId a->b gives "b/42".
     */
    fun convert(ganttId: String, mapId: (String) -> String): String {
        val convTypeId = { id: String ->
            val pos = id.indexOf('/')
            if (pos > 0) {
                mapId(id.substring(0, pos)) + id.substring(pos)
            } else {
                throw GanttIdConverterException("Identity type was not found in $id")
            }
        }

        val id = try {
             GanttId.parse(ganttId)
        } catch (ex: IllegalArgumentException) {
            throw GanttIdConverterException("could not parse $ganttId")
        }

        val newId: GanttId =
            if (id is WeakGanttId) {
                WeakGanttId(id.protocol, id.chain.map(convTypeId))
            } else {
                StrongGanttId(id.protocol, convTypeId(id.structureIdentity))
            }
        return newId.serialize()
    }
}
