package com.almworks.structure.gantt.sandbox.effector

/**
 * Effector value of leveling original estimate / remaining estimate value for gantt item
 */
internal data class LevelingUpdate(
    val ganttItemId: String,
    /**
     * Value of estimate, defined by effector
     */
    val value: Long? = null
)
