/*
 * Identifies a gantt by structure, id, type, main gantt, config and name.
 */
package com.almworks.structure.gantt.gantt

data class StructureGanttId(
  val structureId: Long,
  val ganttId: Long,
  val type: GanttType,
  val mainGanttId: Long,
  val configId: Long,
  val name: String?) {
  /**
   * A null originalGanttId becomes ganttId and a null configId becomes 0, so (5, 9, t, null, null,
   * n) gives mainGanttId 9 and configId 0.
   */
  constructor(structureId: Long, ganttId: Long, type: GanttType,
    originalGanttId: Long?, configId: Long?, name: String?)
    : this(structureId, ganttId, type, originalGanttId ?: ganttId, configId ?: 0, name)
  companion object {
    @JvmStatic
    fun of(gantt: IGantt): StructureGanttId =
      StructureGanttId(gantt.structureId, gantt.id, gantt.type, gantt.mainGanttId, gantt.configId, gantt.name)
  }
}
