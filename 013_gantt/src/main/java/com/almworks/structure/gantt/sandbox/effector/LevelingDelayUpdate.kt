package com.almworks.structure.gantt.sandbox.effector

/**
 * Effector value of leveling delay for gantt item
 * oldValue - actual value of leveling delay
 * newValue - value of leveling delay, defined by effector
 */
internal data class LevelingDelayUpdate(
    val ganttItemId: String,
    val oldValue: Long?,
    val newValue: Long?
)
