package com.almworks.structure.gantt.sandbox.effector

//This enum class provides types which could be provided by effector
enum class EffectorBarType {
    /**
     * AGILE_TASK is a task placed by a sprint or falling into the backlog; TASK is a plain dated
     * task.
     */
    AGILE_TASK,
    TASK,
    GROUP,
    MILESTONE,
    NONE,
}
