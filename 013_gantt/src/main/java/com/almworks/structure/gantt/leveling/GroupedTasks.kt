/*
 * Leveled tasks split into delayable, undelayable and overloaded groups.
 */
package com.almworks.structure.gantt.leveling

data class GroupedTasks(
    val delayableTasks: List<LeveledTask>,
    val undelayableTasks: Set<LeveledTask>,
    val overloadedTasks: Set<LeveledTask>
)
