package com.almworks.structure.gantt.gantt

/**
 * A structure's main gantt, or a sandbox copy of it. Stored by name.
 */
enum class GanttType {
    /**
     * Values are stored by name, so renaming a constant stops stored values from reading back.
     */
    MAIN,
    SANDBOX
}
