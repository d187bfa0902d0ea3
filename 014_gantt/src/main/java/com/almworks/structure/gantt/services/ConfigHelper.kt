/*
 * Answers, for a Gantt id, whether agile support is enabled.
 */
package com.almworks.structure.gantt.services

interface ConfigHelper {
    fun hasAgileEnabled(ganttId: Long): Boolean
}
