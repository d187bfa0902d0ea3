/*
 * Tells whether structures, gantts and configs, keyed by backup XML id, are restored.
 */
package com.almworks.structure.gantt.backup

interface RestoreConfiguration {
    fun isStructureRestored(xmlStructureId: Long): Boolean
    fun isGanttRestored(xmlGanttId: Long): Boolean
    fun isConfigRestored(xmlConfigId: Long): Boolean
}
