/*
 * Reports whether the class named by the constant can be loaded at runtime.
 */
package com.almworks.structure.gantt.checker

const val STRUCTURE_API_CLASS = "com.almworks.jira.structure.api.StructurePluginHelper"

fun isStructureAvailable(): Boolean = try {
    Class.forName(STRUCTURE_API_CLASS)
    true
} catch (e: Exception) {
    false
}
