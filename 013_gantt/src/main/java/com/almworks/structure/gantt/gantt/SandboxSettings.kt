/*
 * Holds the metadata of a sandbox gantt: the gantt it came from, its creator, its last update time
 * and its description. of() combines the id and creator with values read from stored JSON
 * settings.
 */
package com.almworks.structure.gantt.gantt

import com.almworks.structure.gantt.storage.AOGanttManager

data class SandboxSettings(
        var originalGanttId: Long = 0,
        var sandboxCreator: String? = null,
        var updatedAt: Long = 0,
        var description: String? = null) {

    companion object {
        @JvmStatic
        fun of(originalGanttId: Long, sandboxCreator: String?, json: AOGanttManager.JsonSandboxSettings): SandboxSettings {
            return SandboxSettings(originalGanttId, sandboxCreator, json.updatedAt, json.description)
        }
    }
}
