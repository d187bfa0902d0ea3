/*
 * Holds leveled tasks in three groups: delayable ones in list order, and undelayable and
 * overloaded ones as sets.
 */
package com.almworks.structure.gantt.leveling

data class GroupedTasks(
    val delayableTasks: List<LeveledTask>,
    val undelayableTasks: Set<LeveledTask>,
    val overloadedTasks: Set<LeveledTask>
)
