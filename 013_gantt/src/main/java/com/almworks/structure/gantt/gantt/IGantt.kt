package com.almworks.structure.gantt.gantt

/**
 * What identifies a gantt to the services that build and change its chart: its id, structure,
 * configuration and, for a sandbox, the main gantt it was copied from.
 */
interface IGantt {
    val id: Long
    val structureId: Long
    /**
     * Several gantts may share one configuration; see [GanttManager.getGanttIds].
     */
    val configId: Long
    val type: GanttType
    val name: String?
    val startDate: java.time.LocalDate

    /**
     * The main gantt whose chart this gantt shares: its own id for a main gantt.
     */
    val mainGanttId: Long
}
