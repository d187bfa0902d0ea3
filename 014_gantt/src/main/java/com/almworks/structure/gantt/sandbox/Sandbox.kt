/*
 * Describes a sandbox linked to an original gantt by ID, with its metadata and change counter, and
 * exposes it as an IGantt.
 */
package com.almworks.structure.gantt.sandbox

import com.almworks.structure.gantt.gantt.IGantt

interface Sandbox {
    val id: Long
    val name: String?
    val originalGanttId: Long
    /**
     * creator is the only mutable property.
     */
    var creator: String?
    val description: String?
    val updatedAt: Long
    val createdAt: Long
    val changeCounter: Int
    val structureId: Long

    fun toIGantt(): IGantt
}
