/*
 * Identifies a gantt by structure id, gantt id and type; the string constructor rejects unknown
 * type names.
 */
package com.almworks.structure.gantt.gantt

data class StructureGanttId(val structureId: Long, val ganttId: Long, val type: GanttType) {

    constructor(structureId: Long, ganttId: Long, typeName: String) : this(structureId, ganttId, GanttType.valueOf(typeName))
}
