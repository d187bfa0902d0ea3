/*
 * Declares sandbox operations for gantts (create, update, remove, list, load, access check and
 * lookup by name), each able to throw GanttException.
 */
package com.almworks.structure.gantt.sandbox

import com.almworks.structure.gantt.exception.GanttException

interface SandboxManager {
    @Throws(GanttException::class)
    fun create(ganttId: Long, name: String, description: String) : Long

    /**
     * Takes only an ID and returns nothing, unlike the overload below that also sets name and
     * description.
     */
    @Throws(GanttException::class)
    fun update(sandboxId: Long)

    @Throws(GanttException::class)
    fun update(sandboxId: Long, name: String, description: String) : Sandbox

    @Throws(GanttException::class)
    fun remove(sandboxId: Long): Sandbox

    @Throws(GanttException::class)
    fun list(ganttId: Long) : List<Sandbox>

    @Throws(GanttException::class)
    fun load(sandboxId: Long): Sandbox

    @Throws(GanttException::class)
    fun isAccessible(originalGanttId: Long, permission: SandboxPermission): Boolean

    /**
     * Returns a nullable ID, so null is an allowed result.
     */
    @Throws(GanttException::class)
    fun findByName(ganttId: Long, name: String) : Long?
}
